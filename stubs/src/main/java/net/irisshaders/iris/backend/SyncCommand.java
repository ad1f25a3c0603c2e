// Stand-in for Iris's SyncCommand: a barrier between earlier GPU writes and the accesses named, issued by run().
package net.irisshaders.iris.backend;

import com.mojang.renderpearl.api.buffers.*;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import net.irisshaders.iris.pipeline.GraphicsBackend;
import net.irisshaders.iris.vulkan.VulkanWorldCommands;

import org.lwjgl.opengl.GL42C;

/** The accesses only document the barrier: it always covers every earlier write. */
public final class SyncCommand {
	public SyncCommand read(GraphicsPipeline pipeline) {
		return this;
	}

	public SyncCommand read(GpuBufferSlice buffer, Access access) {
		return this;
	}

	public SyncCommand read(GpuBuffer buffer, Access access) {
		return this;
	}

	public SyncCommand read(GpuTextureView texture, Access access) {
		return this;
	}

	public SyncCommand write(GpuBufferSlice buffer, Access access) {
		return this;
	}

	public SyncCommand write(GpuTextureView texture, Access access) {
		return this;
	}

	public SyncCommand nextIs(Stage stage) {
		return this;
	}

	/** OpenGL: glMemoryBarrier for all bits; Vulkan: runs what was recorded (each submission starts with a full barrier). */
	public void run() {
		if (GraphicsBackend.isVulkan()) {
			VulkanWorldCommands.device().createCommandEncoder().flush();
		} else {
			GL42C.glMemoryBarrier(GL42C.GL_ALL_BARRIER_BITS);
		}
	}

	public enum Access {
		TRANSFER, INDIRECT, COLOR_ATTACHMENT, DEPTH_ATTACHMENT
	}

	public enum Stage {
		TRANSFER, GRAPHICS
	}
}
