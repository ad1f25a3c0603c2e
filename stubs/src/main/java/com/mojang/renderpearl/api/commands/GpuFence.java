// Stand-in for renderpearl's GpuFence: signalled once the commands recorded before it have run on the device.
package com.mojang.renderpearl.api.commands;

public interface GpuFence extends AutoCloseable {
	/** Waits at most the nanoseconds given; whether the fence was signalled. */
	boolean awaitCompletion(long timeoutNanos);

	@Override
	void close();
}
