// Stand-in for ausm's ping-pong manager: owns the deferred framebuffer whose flip flags say which texture of each pair is read.
package com.luna.ausm.impl.pipeline.fbo;

public final class PingPongManager {
	private final DeferredFramebuffer readBuffer;

	public PingPongManager(DeferredFramebuffer readBuffer) {
		this.readBuffer = readBuffer;
	}

	public DeferredFramebuffer getReadBuffer() {
		return readBuffer;
	}
}
