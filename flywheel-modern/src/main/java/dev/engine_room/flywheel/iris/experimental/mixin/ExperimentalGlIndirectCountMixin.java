package dev.engine_room.flywheel.iris.experimental.mixin;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.backend.opengl.GlBuffer;
import com.mojang.renderpearl.backend.opengl.GlStateManager;

import dev.engine_room.flywheel.backend.gl.GlCompat;
import dev.engine_room.flywheel.iris.experimental.IndirectCommands;

import net.irisshaders.iris.opengl.GlGraphicsShader;
import net.irisshaders.iris.opengl.GlWorldCommands;

import org.lwjgl.opengl.GL40C;
import org.lwjgl.opengl.GL43C;
import org.lwjgl.opengl.GL46C;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * The OpenGL halves of the indirect draws, as shadow calls onto Iris's
 * draw preparation and storage barrier.
 */
@Mixin(GlWorldCommands.class)
abstract class ExperimentalGlIndirectCountMixin implements IndirectCommands {
	@Shadow
	private GlGraphicsShader.Pipeline pipeline;

	@Shadow
	protected abstract void prepareDraw();

	@Shadow
	protected abstract int getGlIndexType();

	@Shadow
	protected abstract void applyStorageBarrier();

	/**
	 * {@code glMultiDrawElementsIndirect} over packed indexed draw commands.
	 */
	@Override
	public void flywheel$drawIndexedIndirect(GpuBufferSlice commands, int maxDrawCount, int stride) {
		// Applies Iris's pipeline and bindings; the indirect buffer is bound after this so that it
		// is the one in effect for the draw.
		prepareDraw();
		GlStateManager._glBindBuffer(GL40C.GL_DRAW_INDIRECT_BUFFER, ((GlBuffer) commands.buffer()).handle());

		GL43C.glMultiDrawElementsIndirect(pipeline.getTopology(), getGlIndexType(), commands.offset(), maxDrawCount, stride);

		// The barrier runs after the draw so that storage writes made by the draw are visible to
		// later commands.
		applyStorageBarrier();
	}

	/**
	 * {@code glMultiDrawElementsIndirectCount}: the same commands, 20 bytes each,
	 * their live count read on the GPU from {@code countBuffer} at its offset,
	 * and never more than {@code maxDrawCount}.
	 */
	@Override
	public void flywheel$drawIndexedIndirectCount(GpuBufferSlice commands, GpuBufferSlice countBuffer, int maxDrawCount) {
		prepareDraw();
		GlStateManager._glBindBuffer(GL40C.GL_DRAW_INDIRECT_BUFFER, ((GlBuffer) commands.buffer()).handle());
		// The count is read from the parameter buffer at countBuffer's offset, so both buffers
		// must be bound before the call.
		GlStateManager._glBindBuffer(GL46C.GL_PARAMETER_BUFFER, ((GlBuffer) countBuffer.buffer()).handle());

		// The stride is fixed at 20 bytes, five 32-bit fields per indexed command, so commands
		// must be tightly packed.
		GlCompat.multiDrawElementsIndirectCount(
				pipeline.getTopology(), getGlIndexType(), commands.offset(), countBuffer.offset(),
				maxDrawCount, 20
		);
		// Unbound again: left bound, it stopped later plain indirect draws (Mesa).
		GlStateManager._glBindBuffer(GL46C.GL_PARAMETER_BUFFER, 0);

		applyStorageBarrier();
	}
}
