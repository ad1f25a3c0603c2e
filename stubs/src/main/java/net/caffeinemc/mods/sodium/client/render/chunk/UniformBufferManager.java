// Stand-in for Sodium's UniformBufferManager: the terrain uniforms (model-view matrix, fog) and the sections' build times on the device.
package net.caffeinemc.mods.sodium.client.render.chunk;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.device.GpuDevice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.caffeinemc.mods.sodium.client.util.FogParameters;

public class UniformBufferManager {
	private static final int USAGE = GpuDevice.BUFFER_UNIFORM | GpuDevice.BUFFER_COPY_DST;

	/** {@code ChunkData {mat4 ModelViewMat; vec4 FogColor; float FogStart; float FogEnd}}, std140. */
	private final GpuBuffer uniforms = RenderSystem.getDevice().createBuffer(() -> "Sodium chunk uniforms", USAGE, 96);
	private GpuBuffer sectionTimes;

	public UniformBufferManager() {
		uploadSectionTimes(new int[256]);
	}

	public void update(ChunkRenderMatrices matrices, FogParameters fog) {
		var data = ByteBuffer.allocateDirect(96).order(ByteOrder.nativeOrder());
		matrices.modelView().get(data).position(64).putFloat(fog.red()).putFloat(fog.green()).putFloat(fog.blue()).putFloat(fog.alpha())
				.putFloat(fog.start()).putFloat(fog.end());
		RenderSystem.getDevice().createCommandEncoder().writeToBuffer(uniforms.slice(), data.clear());
	}

	public GpuBuffer getUniformBuffer() {
		return uniforms;
	}

	/** An int (R32_SINT) per region id * 256 + section: when its mesh was built, in ms after its region was made. */
	public GpuBuffer getSectionTimeInfo() {
		return sectionTimes;
	}

	public void uploadSectionTimes(int[] times) {
		var data = ByteBuffer.allocateDirect(times.length * 4).order(ByteOrder.nativeOrder());
		data.asIntBuffer().put(times);
		if (sectionTimes != null) {
			sectionTimes.close();
		}
		sectionTimes = RenderSystem.getDevice().createBuffer(() -> "Sodium section times", USAGE, data);
	}

	public void delete() {
		uniforms.close();
		sectionTimes.close();
	}
}
