// Stand-in for Sodium's SharedQuadIndexBuffer: one index buffer turning each four vertices into two triangles, shared by all terrain draws, grown on demand.
package net.caffeinemc.mods.sodium.client.render.chunk;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.device.GpuDevice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SharedQuadIndexBuffer {
	private GpuBuffer buffer;
	private int quads;

	/** Only 32-bit indices exist. */
	public SharedQuadIndexBuffer(IndexFormat format) {
	}

	/** Grows the buffer (at least doubling) to hold this many indices, 6 per quad. */
	public void ensureCapacity(int indices) {
		int needed = Math.max(1, (indices + 5) / 6);
		if (buffer == null || quads < needed) {
			quads = Math.max(needed, quads * 2);
			var data = ByteBuffer.allocateDirect(quads * 24).order(ByteOrder.nativeOrder());
			for (int base = 0; base < quads * 4; base += 4) {
				data.putInt(base).putInt(base + 1).putInt(base + 2).putInt(base + 2).putInt(base + 3).putInt(base);
			}
			delete();
			buffer = RenderSystem.getDevice().createBuffer(() -> "Sodium quad indices", GpuDevice.BUFFER_INDEX, data.flip());
		}
	}

	public GpuBuffer getBufferObject() {
		ensureCapacity(6);
		return buffer;
	}

	public void delete() {
		if (buffer != null) {
			buffer.close();
			buffer = null;
		}
	}

	public enum IndexFormat {
		INTEGER
	}
}
