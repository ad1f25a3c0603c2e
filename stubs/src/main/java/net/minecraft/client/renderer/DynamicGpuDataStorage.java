// Stand-in for modern Minecraft's DynamicGpuDataStorage: storage of small blocks of data (uniforms) rewritten every frame.
package net.minecraft.client.renderer;

import java.nio.ByteBuffer;

public interface DynamicGpuDataStorage {
	/** One block of data: writes itself (std140) at the buffer's position. */
	interface DynamicGpuData {
		void write(ByteBuffer buffer);
	}
}
