// Stand-in for renderpearl's OpenGL command encoder: runs render passes, buffer writes and copies, texture copies and fences on the GL context at once, in order.
package com.mojang.renderpearl.backend.opengl;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.GpuFence;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.backend.api.CommandEncoderBackend;
import com.mojang.renderpearl.backend.api.RenderPassBackend;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL32C;
import org.lwjgl.opengl.GL43C;
import org.lwjgl.opengl.GL45C;

final class GlCommandEncoder implements CommandEncoderBackend {
	private final FrameBufferCache framebuffers;

	GlCommandEncoder(FrameBufferCache framebuffers) {
		this.framebuffers = framebuffers;
	}

	@Override
	public RenderPassBackend createRenderPass(RenderPassDescriptor descriptor) {
		return new GlRenderPass(framebuffers, descriptor);
	}

	@Override
	public void writeToBuffer(GpuBufferSlice destination, ByteBuffer data) {
		if (data.remaining() > destination.length()) {
			throw new IllegalArgumentException(data.remaining() + " bytes do not fit a slice of " + destination.length());
		}
		GL45C.glNamedBufferSubData(((GlBuffer) destination.buffer()).handle(), destination.offset(), data);
	}

	@Override
	public void copyToBuffer(GpuBufferSlice source, GpuBufferSlice destination) {
		GL45C.glCopyNamedBufferSubData(((GlBuffer) source.buffer()).handle(), ((GlBuffer) destination.buffer()).handle(), source.offset(),
				destination.offset(), Math.min(source.length(), destination.length()));
	}

	/** Copies a rectangle of one mip level (of every layer both textures have). */
	@Override
	public void copyTextureToTexture(GpuTexture source, GpuTexture destination, int mip, int destX, int destY, int sourceX, int sourceY,
			int width, int height) {
		var src = (GlTexture) source;
		var dst = (GlTexture) destination;
		GL43C.glCopyImageSubData(src.glId(), src.target(), mip, sourceX, sourceY, 0, dst.glId(), dst.target(), mip, destX, destY, 0, width, height,
				Math.min(src.layers(), dst.layers()));
	}

	@Override
	public GpuFence createFence() {
		long sync = GL32C.glFenceSync(GL32C.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
		return new GpuFence() {
			@Override
			public boolean awaitCompletion(long timeoutNanos) {
				int result = GL32C.glClientWaitSync(sync, GL32C.GL_SYNC_FLUSH_COMMANDS_BIT, timeoutNanos);
				return result == GL32C.GL_ALREADY_SIGNALED || result == GL32C.GL_CONDITION_SATISFIED;
			}

			@Override
			public void close() {
				GL32C.glDeleteSync(sync);
			}
		};
	}
}
