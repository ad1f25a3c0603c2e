/*
 * Gives Iris's composite program an indirect draw of its fullscreen quad. The program is prepared
 * for the given targets and its uniforms are updated with the tick and frame. A sync is then
 * recorded: it reads the pipeline and the command buffer, writes each target as a color
 * attachment, and runs before the graphics stage. Last, a render pass sized to the first target
 * draws the quad through the command buffer. The sync must run before the pass opens so that the
 * command reads are ordered after earlier writes.
 */
package dev.engine_room.flywheel.iris.experimental.mixin;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import dev.engine_room.flywheel.iris.experimental.CompositeIndirectDraw;

import java.util.List;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.backend.GraphicsPipeline;
import net.irisshaders.iris.backend.IrisRenderPass;
import net.irisshaders.iris.backend.RenderBackend;
import net.irisshaders.iris.backend.SyncCommand;
import net.irisshaders.iris.gl.framebuffer.ViewportData;
import net.irisshaders.iris.pipeline.programs.CompositeProgram;

import org.joml.Vector2i;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/**
 * {@link CompositeIndirectDraw} on Iris's {@code CompositeProgram}: its fullscreen
 * quad is drawn with an indirect command buffer.
 */
@Mixin(CompositeProgram.class)
abstract class ExperimentalCompositeProgramMixin implements CompositeIndirectDraw {
	@Shadow
	private GraphicsPipeline pipeline;

	@Shadow
	private String name;

	@Shadow
	private GpuBuffer vertices;

	@Shadow
	private GpuBuffer quadIndices;

	/**
	 * This one vector is reused and overwritten on each draw, so the render pass size needs no new
	 * allocation; it only holds the size from the last call.
	 */
	@Unique
	private final Vector2i flywheel$viewport = new Vector2i();

	@Override
	public void flywheel$drawIndirect(List<GpuTextureView> targets, ViewportData viewport, GpuBufferSlice command, long tick, long frame) {
		// The cast goes through Object because the mixin class is not statically a
		// CompositeProgram.
		var program = (CompositeProgram) (Object) this;

		program.prepare(targets);
		program.getUniforms().update(tick, frame);

		RenderBackend renderBackend = Iris.getRenderBackend();

		// The command slice is declared with INDIRECT access because the GPU reads the draw
		// parameters from it rather than as vertex data.
		var sync = renderBackend.createSync()
				.read(pipeline)
				.read(command, SyncCommand.Access.INDIRECT);

		for (var target : targets) {
			sync.write(target, SyncCommand.Access.COLOR_ATTACHMENT);
		}

		sync.nextIs(SyncCommand.Stage.GRAPHICS)
				.run();

		// The viewport resolves against the first output target's size.
		int width = targets.getFirst().getWidth(0);
		// getFirst throws on an empty target list, so at least one target is required.
		int height = targets.getFirst().getHeight(0);

		try (IrisRenderPass renderPass = renderBackend.createRenderPass(this.name, pipeline.framebuffer(), targets, null, flywheel$viewport.set(width, height))) {
			// The fractions scale the target size, and the casts truncate: with a width of 1920,
			// viewportX 0.5 and scale 0.5, x is 960 and the width is 960.
			renderPass.setViewport((int) (viewport.viewportX() * width), (int) (viewport.viewportY() * height), (int) (width * viewport.scale()), (int) (height * viewport.scale()));
			renderPass.setVertexBuffer(0, vertices.slice());
			renderPass.setIndexBuffer(quadIndices, IndexType.SHORT);
			renderPass.bindPipeline(pipeline);
			// A count of 1 reads a single indexed command from the slice; the quad indices are
			// shorts.
			renderPass.drawIndexedIndirect(command, 1);
		}
	}
}
