// Stand-in for Iris's ComputeProgram: a pack compute program (<pass>.csh) dispatched before its pass: work groups from its workGroups or workGroupsRender constant and local size, or from an indirect pointer.
package net.irisshaders.iris.pipeline.programs;

import java.util.Map;
import java.util.regex.Pattern;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.backend.*;
import net.irisshaders.iris.gl.state.FogMode;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.pipeline.transform.*;
import net.irisshaders.iris.pipeline.transform.vulkan.VulkanShaderPatcher;
import net.irisshaders.iris.samplers.ProgramResources;
import net.irisshaders.iris.shaderpack.FilledIndirectPointer;
import net.irisshaders.iris.shaderpack.programs.ComputeSource;
import net.irisshaders.iris.uniforms.*;
import net.irisshaders.iris.uniforms.buffer.BufferUniformHolder;
import net.minecraft.client.Minecraft;

import org.joml.Vector3i;

public class ComputeProgram {
	private static final Pattern LOCAL = Pattern.compile("local_size_([xyz])\\s*=\\s*(\\d+)");
	private static final Pattern GROUPS = Pattern.compile("const\\s+ivec3\\s+workGroups\\s*=\\s*ivec3\\s*\\(\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)\\s*\\)");
	private static final Pattern RENDER = Pattern.compile("const\\s+vec2\\s+workGroupsRender\\s*=\\s*vec2\\s*\\(\\s*([\\d.]+)\\s*,\\s*([\\d.]+)\\s*\\)");

	private final BufferUniformHolder uniforms;
	private final Vector3i local = new Vector3i(1);
	private final Vector3i fixed;
	private final float[] scale;
	private ComputePipeline pipeline;
	/** Where the group counts are read from instead, null for none. */
	public FilledIndirectPointer indirect;

	/** Compiles the source with the pipeline's samplers (read from alt as the pass does) and storage buffers. */
	public ComputeProgram(IrisRenderingPipeline parent, ComputeSource source, java.util.Set<Integer> readsFromAlt) {
		String code = VulkanShaderPatcher.stripComments(source.getSource().orElseThrow());
		var sources = Map.of(PatchShaderType.COMPUTE, code);
		var layout = VulkanShaderPatcher.discover(sources).layout();
		uniforms = new BufferUniformHolder(layout);
		uniforms.useFrameUniforms(IrisRenderingPipeline.FRAME_UNIFORMS);
		CommonUniforms.addDynamicUniforms(uniforms, FogMode.OFF);
		var resources = new ProgramResources(parent.getPackSamplers(), layout);
		resources.addStorageBuffers(parent.getStorageBuffers());
		parent.addGbufferOrShadowSamplers(resources, resources, () -> com.google.common.collect.ImmutableSet.copyOf(readsFromAlt), false, false, false, false);
		resources.finish();
		var localSize = LOCAL.matcher(code);
		while (localSize.find()) {
			local.setComponent(localSize.group(1).charAt(0) - 'x', Integer.parseInt(localSize.group(2)));
		}
		var groups = GROUPS.matcher(code);
		var render = RENDER.matcher(code);
		fixed = groups.find() ? new Vector3i(Integer.parseInt(groups.group(1)), Integer.parseInt(groups.group(2)), Integer.parseInt(groups.group(3))) : null;
		scale = render.find() ? new float[] {Float.parseFloat(render.group(1)), Float.parseFloat(render.group(2))} : new float[] {1.0F, 1.0F};
		pipeline = Iris.getRenderBackend().createComputePipeline(source.getName(), TransformPatcher.patchProgram(source.getName(), sources, resources, uniforms, null),
				resources, uniforms);
	}

	/** Makes earlier writes visible to the dispatch. */
	public void prepare() {
		new SyncCommand().run();
	}

	public BufferUniformHolder getUniforms() {
		return uniforms;
	}

	/** The fixed group counts, else those covering the scaled render size with the local size. */
	public Vector3i getWorkGroups(int width, int height) {
		if (fixed != null) {
			return new Vector3i(fixed);
		}
		return new Vector3i((int) Math.ceil(width * scale[0] / local.x), (int) Math.ceil(height * scale[1] / local.y), 1);
	}

	/** Dispatches over the render size (or indirectly). */
	public void dispatch(int width, int height) {
		prepare();
		var level = Minecraft.getInstance().level;
		uniforms.update(level == null ? 0 : level.getGameTime(), SystemTimeUniforms.COUNTER.getAsInt());
		Iris.getRenderBackend().commands().dispatch(pipeline, getWorkGroups(width, height), indirect);
	}

	public void destroy() {
		Iris.getRenderBackend().retire(pipeline::close);
	}
}
