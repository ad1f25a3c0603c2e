// Stand-in for Iris's CompositeRenderer: the pack's composite passes (composite, composite1..composite15): each pass's compute program, then its full-screen program reading the targets' current textures and drawing to the others, which then become current.
package net.irisshaders.iris.pipeline;

import com.google.common.collect.*;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.*;
import java.util.stream.Collectors;

import net.irisshaders.iris.gl.framebuffer.ViewportData;
import net.irisshaders.iris.pipeline.programs.*;
import net.irisshaders.iris.samplers.ProgramResources;
import net.irisshaders.iris.shaderpack.programs.ProgramSet;
import net.irisshaders.iris.targets.*;
import net.irisshaders.iris.uniforms.SystemTimeUniforms;
import net.minecraft.client.Minecraft;

public class CompositeRenderer {
	private final ImmutableList<Pass> passes;
	private final RenderTargets renderTargets;
	private final IrisRenderingPipeline pipeline;
	private final ImmutableSet<Integer> flippedAtEnd;

	/** The passes the pack has, with the targets holding their current contents in alt at the start. */
	public CompositeRenderer(IrisRenderingPipeline pipeline, ProgramSet programs, RenderTargets renderTargets, Set<Integer> flippedAtStart) {
		this.pipeline = pipeline;
		this.renderTargets = renderTargets;
		int maxAttachments = RenderSystem.getDevice().getDeviceInfo().limits().maxColorAttachments();
		var flipped = new HashSet<>(flippedAtStart);
		var passes = ImmutableList.<Pass>builder();
		for (int index = 0; index < 16; index++) {
			String name = index == 0 ? "composite" : "composite" + index;
			var source = programs.get(name).orElse(null);
			var compute = programs.getCompute(name);
			if (source == null && compute == null) {
				continue;
			}
			var pass = new Pass();
			var reads = ImmutableSet.copyOf(flipped);
			pass.name = name;
			pass.stageReadsFromAlt = reads;
			// The scale is fixed at full size in this stub, while Iris reads each pass's scale
			// from the pack's shaders.properties.
			pass.viewportScale = new ViewportData(1.0F, 0.0F, 0.0F);
			// No target is mipmapped in this stub, so the mipmap loop in renderAll never runs,
			// while Iris mipmaps the targets a pass's directives ask for.
			pass.mipmappedBuffers = ImmutableSet.of();
			pass.computes_2 = new ComputeProgram[] {compute == null ? null : new ComputeProgram(pipeline, compute, reads)};
			pass.drawBuffers = source == null ? new int[0] : source.getDirectives().getDrawBuffers();
			// A pass draws to the texture of each target that is not current.
			var writesAlt = Arrays.stream(pass.drawBuffers).filter(buffer -> !reads.contains(buffer)).boxed().collect(Collectors.toSet());
			pass.attachments = new ColorAttachmentPlan.Builder().program(name, pass.drawBuffers, writesAlt).build(maxAttachments);
			pass.framebuffer_2 = renderTargets.createMergedFramebuffer(pass.attachments, false);
			if (source != null) {
				var output = pass.attachments.program(name);
				pass.program_2 = new CompositeProgram(pipeline.getPackSamplers(), name, source.getSources(), output,
						output.remapBlends(IrisRenderingPipeline.blends(source, pass.drawBuffers, null)));
				var resources = (ProgramResources) pass.program_2.getSamplers();
				pipeline.addGbufferOrShadowSamplers(resources, resources, () -> reads, false, false, false, false);
				resources.finish();
				for (int buffer : pass.drawBuffers) {
					if (!flipped.remove(buffer)) {
						flipped.add(buffer);
					}
				}
			}
			passes.add(pass);
		}
		this.passes = passes.build();
		flippedAtEnd = ImmutableSet.copyOf(flipped);
	}

	/** The targets whose current contents are in alt after the passes. */
	public ImmutableSet<Integer> getFlippedAtEnd() {
		return flippedAtEnd;
	}

	/** Runs every pass in order. */
	public void renderAll() {
		var level = Minecraft.getInstance().level;
		long tick = level == null ? 0 : level.getGameTime();
		long frame = SystemTimeUniforms.COUNTER.getAsInt();
		for (var pass : passes) {
			for (var compute : pass.computes_2) {
				if (compute != null) {
					compute.dispatch(renderTargets.getCurrentWidth(), renderTargets.getCurrentHeight());
				}
			}
			if (pass.program_2 == null) {
				continue;
			}
			for (int buffer : pass.mipmappedBuffers) {
				renderTargets.get(buffer).generateMipmaps(pass.stageReadsFromAlt.contains(buffer));
			}
			pass.program_2.draw(pass.framebuffer_2.getColorViews(), pass.viewportScale, tick, frame);
		}
	}

	public void destroy() {
		for (var pass : passes) {
			for (var compute : pass.computes_2) {
				if (compute != null) {
					compute.destroy();
				}
			}
			if (pass.program_2 != null) {
				pass.program_2.destroy();
			}
		}
	}

	/** One composite pass. */
	public static final class Pass {
		public String name;
		/** The pass's compute program (null entries for none), run before its program. */
		public ComputeProgram[] computes_2;
		/** Null for a compute-only pass. */
		public CompositeProgram program_2;
		public RenderFramebuffer framebuffer_2;
		public ViewportData viewportScale;
		public Iterable<Integer> mipmappedBuffers;
		/** The targets read from their alt texture. */
		public Set<Integer> stageReadsFromAlt;
		public ColorAttachmentPlan attachments;
		/** The colortex index of each fragment output. */
		public int[] drawBuffers;
	}
}
