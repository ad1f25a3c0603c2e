package dev.engine_room.flywheel.backend.mixin;

import dev.engine_room.flywheel.backend.engine.shaderpack.TerrainBuffer;

import java.nio.ByteBuffer;

import net.minecraft.client.renderer.vertex.VertexBuffer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Makes every terrain VertexBuffer a {@link TerrainBuffer}: it names the slice its vertices are
 * read from and counts its uploads, so copies taken of it can tell when they are stale.
 */
@Mixin(VertexBuffer.class)
public abstract class VertexBufferMixin implements TerrainBuffer {
	/**
	 * Starts at 0 and rises by one per bufferData call; a copy that recorded a lower value is
	 * stale.
	 */
	@Unique
	private long flywheel$uploadVersion;

	@Inject(method = "bufferData", at = @At("RETURN"), require = 1)
	private void flywheel$uploaded(ByteBuffer data, CallbackInfo ci) {
		// Counted at RETURN, so an upload that throws does not raise the version.
		flywheel$uploadVersion++;
	}

	/**
	 * The slice is the given buffer from the given byte offset; region tells whether vertex
	 * positions are relative to their 256-block region rather than to the chunk.
	 */
	@Override
	public TerrainBuffer.Slice flywheel$sourceSlice(int buffer, long offset, boolean region) {
		// Makes a new Slice on each call; nothing is stored on the buffer.
		return new TerrainBuffer.Slice(buffer, offset, region);
	}

	@Override
	public long flywheel$uploadVersion() {
		return flywheel$uploadVersion;
	}
}
