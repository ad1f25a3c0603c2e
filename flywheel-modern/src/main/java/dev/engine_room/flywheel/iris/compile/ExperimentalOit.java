/*
 * Sets up and caches the GPU resources for forward order-independent transparency, with at most
 * one instance for the normal pass and one for the shadow pass. These belong to a single owner
 * pipeline, and a different pipeline clears the cache. get() decides each pass once through
 * find(), which checks the pack's translucent program and whether the device can blend the needed
 * formats. Each frame, prepare() reallocates the targets when the depth size changes and then
 * clears them, the passes render into colors(pass), and composite() resolves into the pack buffers
 * and then runs the depth fill. registerSamplers() registers the same names that samplerNames()
 * builds, with the "flywheel/oit/" prefix, so the composite's bindings resolve.
 */
package dev.engine_room.flywheel.iris.compile;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.backend.opengl.GlConst;
import com.mojang.renderpearl.backend.vulkan.VulkanConst;

import dev.engine_room.flywheel.backend.FlwBackend;
import dev.engine_room.flywheel.backend.NoiseTextures;
import dev.engine_room.flywheel.backend.compile.NativeShaderPreprocessor;
import dev.engine_room.flywheel.backend.compile.ShaderAssembly;
import dev.engine_room.flywheel.backend.gl.GlCompat;
import dev.engine_room.flywheel.backend.vk.VkContext;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.gl.blending.BlendMode;
import net.irisshaders.iris.gl.framebuffer.ViewportData;
import net.irisshaders.iris.gl.sampler.GlSampler;
import net.irisshaders.iris.gl.sampler.SamplerHolder;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.pipeline.programs.CompositeProgram;
import net.irisshaders.iris.pipeline.transform.PatchShaderType;
import net.irisshaders.iris.samplers.SamplerHeapLayout;
import net.irisshaders.iris.shaderpack.programs.ProgramFallbackResolver;
import net.irisshaders.iris.shaderpack.programs.ProgramSource;
import net.irisshaders.iris.shadows.ShadowRenderTargets;
import net.irisshaders.iris.targets.ColorAttachmentPlan;
import net.irisshaders.iris.targets.RenderFramebuffer;
import net.irisshaders.iris.targets.WorldRenderTargets;
import net.irisshaders.iris.uniforms.SystemTimeUniforms;
import net.minecraft.client.Minecraft;

import org.joml.Vector4f;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL42C;
import org.lwjgl.opengl.GL43C;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.shaderc.Shaderc;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkFormatProperties;

/// Forward order-independent transparency experiment: wavelet coefficient targets
/// accumulated per pixel and resolved by a full-screen composite pass.
public final class ExperimentalOit implements AutoCloseable {
	/**
	 * Slot 0 is the normal pass and slot 1 the shadow pass; a slot is null when find rejected it.
	 */
	private static final ExperimentalOit[] CACHED = new ExperimentalOit[2];
	/**
	 * Kept apart from CACHED so a rejected pass (null) is not re-checked on every get until
	 * release.
	 */
	private static final boolean[] CHECKED = new boolean[2];
	private static IrisRenderingPipeline owner;

	private final IrisRenderingPipeline parent;
	private final Plan plan;
	/**
	 * Filled set-major, then layer, which is the same order samplerNames uses for the coefficient
	 * names.
	 */
	private final List<GpuTextureView> coefficients = new ArrayList<>();
	private final List<GpuTextureView> accumulate = new ArrayList<>();
	/**
	 * Keyed by the unprefixed sampler name. The composite's sampler suppliers read this map at
	 * draw time, so they follow the views that prepare replaces after a resize.
	 */
	private final Map<String, GpuTextureView> textures = new HashMap<>();
	private final CompositeProgram composite;
	private final dev.engine_room.flywheel.iris.engine.ExperimentalReplayProgram depthFill;
	private final RenderFramebuffer output;
	private final GpuBuffer indices;
	private final GpuBuffer command;
	/**
	 * Null until the first prepare and again after releaseTargets.
	 */
	private GpuTextureView range;
	/**
	 * Zero after releaseTargets, which forces the next prepare to reallocate.
	 */
	private int width;
	private int height;

	private ExperimentalOit(IrisRenderingPipeline parent, Plan plan) {
		this.parent = parent;
		this.plan = plan;
		var name = "flywheel_wavelet_composite_" + plan.shadow();
		// For shadow the flipped-buffer state recorded before the shadow pass is used; otherwise
		// the world targets' translucent-phase state is used.
		var attachments = new ColorAttachmentPlan.Builder()
				.program(name, plan.buffers(), plan.shadow()
						? parent.getFlippedBeforeShadow()
						: parent.getWorldTargets().getFlippedBuffers(plan.shadow() ? WorldRenderTargets.Phase.SHADOW : WorldRenderTargets.Phase.TRANSLUCENT))
				.build(RenderSystem.getDevice().getDeviceInfo().limits().maxColorAttachments());
		var outputs = attachments.program(name);
		this.output = plan.shadow()
				? ((ShadowRenderTargets) parent.shadowTargetsSupplier.get()).createMergedFramebuffer(attachments)
				: parent.renderTargets.createMergedFramebuffer(attachments, true);
		// When the pack gives no blend override, normal passes get the alpha blend below and
		// shadow passes get none (null).
		var contract = ContractProgram.byName(plan.source().getName());
		var override = plan.properties().blend(contract);
		// Premultiplied-style alpha blending: SRC_ALPHA, ONE_MINUS_SRC_ALPHA, ONE, ONE_MINUS_SRC_ALPHA.
		var base = override == null
				? plan.shadow() ? null : new BlendMode(GL11C.GL_SRC_ALPHA, GL11C.GL_ONE_MINUS_SRC_ALPHA, GL11C.GL_ONE, GL11C.GL_ONE_MINUS_SRC_ALPHA)
				: override.blendMode();
		// Starts with one base blend per draw buffer, then replaces an entry wherever its buffer
		// number matches an override. For example, with buffers {0, 3} an override for index 3
		// replaces position 1.
		var blend = new ArrayList<>(Collections.nCopies(plan.buffers().length, base));
		for (var bufferBlend : plan.properties().bufferBlend(contract)) {
			for (int i = 0; i < plan.buffers().length; i++) {
				if (plan.buffers()[i] == bufferBlend.index()) {
					blend.set(i, bufferBlend.blendMode());
				}
			}
		}
		// Vertex IDs 0, 1, 2 and 3 give corners (0,0), (1,0), (1,1) and (0,1), which are scaled to
		// clip space from -1 to 1.
		var vertexSource = ShaderAssembly.assemble(ShaderAssembly.NO_EXTRA, List.of(new ShaderAssembly.RawSource(
				"wavelet fullscreen quad",
				"""
				void main() {
				    vec2 corner = vec2(gl_VertexID == 1 || gl_VertexID == 2 ? 1.0 : 0.0, gl_VertexID >= 2 ? 1.0 : 0.0);
				    gl_Position = vec4(corner * 2.0 - 1.0, 0.0, 1.0);
				}
				"""
		)));
		// A null pass requests the composite fragment rather than the fragment of one of the OIT
		// passes.
		var source = GuestOitCodegen.compositeFragment(spec(null));
		var shaderSources = Map.of(
				PatchShaderType.VERTEX,
				NativeShaderPreprocessor.preprocessKind(vertexSource, name, Shaderc.shaderc_glsl_vertex_shader, Map.of()),
				PatchShaderType.FRAGMENT,
				NativeShaderPreprocessor.preprocessKind(source, name, Shaderc.shaderc_glsl_fragment_shader, Map.of())
		);
		this.composite = new CompositeProgram(parent.getPackSamplers(), name, shaderSources, outputs, outputs.remapBlends(blend));

		// Expose the OIT targets to the composite program by sampler name.
		var samplers = composite.getSamplers();
		// Each sampler is read with nearest filtering and looks up its view lazily by name.
		for (var sampler : samplerNames()) {
			samplers.addDrawTextureSampler(new SamplerHolder.TextureBinding(
					"flywheel/oit/" + sampler,
					() -> textures.get(sampler),
					() -> GlSampler.NEAREST
			), false, sampler);
		}
		samplers.finish();

		// The depth fill reads the depth range. Shadow uses LESS_THAN_OR_EQUAL and defines
		// FLW_OIT_SHADOW_DEPTH; the normal pass uses GREATER_THAN_OR_EQUAL.
		depthFill = new dev.engine_room.flywheel.iris.engine.ExperimentalReplayProgram(
				parent,
				"native_oit_depth.frag",
				false,
				true,
				compilation -> {
					if (plan.shadow()) {
						compilation.define("FLW_OIT_SHADOW_DEPTH");
					}
				},
				Set.of(),
				plan.shadow() ? CompareOp.LESS_THAN_OR_EQUAL : CompareOp.GREATER_THAN_OR_EQUAL
		);
		// Six 16-bit indices take 12 bytes. The GPU buffer is created from them as an index buffer.
		var indexData = ByteBuffer.allocateDirect(12).order(ByteOrder.nativeOrder());
		indexData.asShortBuffer().put(new short[]{0, 1, 2, 2, 3, 0});
		indices = RenderSystem.getDevice().createBuffer(() -> "flywheel wavelet quad", 64, indexData);
		// 20 bytes hold five 32-bit integers.
		command = Iris.getRenderBackend().createStorageBuffer("flywheel wavelet depth command", 20L, null);
		// Indirect draw arguments: 6 indices, 1 instance, all offsets zero.
		var commandData = ByteBuffer.allocateDirect(20).order(ByteOrder.nativeOrder());
		// flip resets the position to 0 and the limit to 20, so exactly the five integers are
		// written.
		commandData.putInt(6).putInt(1).putInt(0).putInt(0).putInt(0).flip();
		RenderSystem.getDevice().createCommandEncoder().writeToBuffer(command.slice(), commandData);
	}

	public static ExperimentalOit get(IrisRenderingPipeline parent, boolean shadow) {
		// Moving to another pipeline first closes everything cached for the previous one.
		if (owner != parent) {
			release();
			owner = parent;
		}
		int slot = shadow ? 1 : 0;
		if (!CHECKED[slot]) {
			var plan = find(parent, shadow);
			if (plan != null) {
				CACHED[slot] = new ExperimentalOit(parent, plan);
			}
			// This is set even when plan is null, so an unsupported pass returns null without
			// repeating the checks.
			CHECKED[slot] = true;
		}
		return CACHED[slot];
	}

	/**
	 * Runs find for both passes on its own, independent of the cache, and registers a name set
	 * only for a pass that find accepts.
	 */
	public static void registerSamplers(IrisRenderingPipeline parent) {
		for (var shadow : new boolean[]{false, true}) {
			var plan = find(parent, shadow);
			if (plan == null) {
				continue;
			}
			var samplers = parent.getPackSamplers();
			samplers.register(SamplerHeapLayout.Type.SAMPLER2D, "flywheel/oit/_flw_depthRange", true);
			samplers.register(SamplerHeapLayout.Type.SAMPLER2D, "flywheel/oit/_flw_blueNoise", true);
			var oit = plan.properties().oit(shadow);
			var ranks = oit.ranks();
			for (int set = 0; set < ranks.length; set++) {
				// For example, ranks whose layer counts are 2 and 1 register _flw_coefficients0_0,
				// _flw_coefficients0_1 and _flw_coefficients1_0.
				for (int layer = 0, layers = GuestOitCodegen.layers(ranks[set]); layer < layers; layer++) {
					samplers.register(SamplerHeapLayout.Type.SAMPLER2D, "flywheel/oit/_flw_coefficients" + set + "_" + layer, true);
				}
			}
			// The accumulator suffix is the position in buffers, not the draw-buffer number.
			for (int slot = 0; slot < plan.buffers().length; slot++) {
				samplers.register(SamplerHeapLayout.Type.SAMPLER2D, "flywheel/oit/_flw_accumulate" + slot, true);
			}
		}
	}

	/// Finds the translucent program plan, or null when forward OIT cannot be used.
	///
	/// Programs with geometry or tessellation stages are not supported.
	private static Plan find(IrisRenderingPipeline parent, boolean shadow) {
			var properties = GuestProgramResolver.oitProperties(parent, shadow);
		if (properties == null || !properties.oit(shadow).enabled()) {
			return null;
		}

			var programs = ((ProgramFallbackResolver) parent.resolver).programs;
			var source = ((dev.engine_room.flywheel.iris.experimental.PackPrograms) (Object) programs).flywheel$contractSource(shadow
					? ContractProgram.SHADOW_TRANSLUCENT
					: ContractProgram.GBUFFERS_TRANSLUCENT);
		if (source == null
				|| source.getGeometrySource().isPresent()
				|| source.getTessControlSource().isPresent()
				|| source.getTessEvalSource().isPresent()) {
			return null;
		}
		// Shadow programs without declared draw buffers default to buffers 0 and 1.
		int[] buffers = shadow && source.getDirectives().hasUnknownDrawBuffers()
				? new int[]{0, 1}
				: source.getDirectives().getDrawBuffers();

		// One coefficient target is needed for each layer of each rank set.
		int coefficientSlots = 0;
		for (var rank : properties.oit(shadow).ranks()) {
			coefficientSlots += GuestOitCodegen.layers(rank);
		}
		int maximum = RenderSystem.getDevice().getDeviceInfo().limits().maxColorAttachments();
		// Coefficients and accumulators are the color outputs of separate passes (see colors), so
		// each group is checked against the limit on its own.
		if (coefficientSlots > maximum || buffers.length > maximum) {
			FlwBackend.LOGGER.info("Forward OIT unavailable for {}: coefficient attachments or blending unsupported", source.getName());
			return null;
		}
		// The depth range and coefficient targets must support blending.
			if (!blendable(GpuFormat.RGBA32_FLOAT)
					|| (coefficientSlots != 0 && !blendable(GpuFormat.RGBA16_FLOAT))) {
				FlwBackend.LOGGER.info("Forward OIT unavailable for {}: coefficient attachments or blending unsupported", source.getName());
			return null;
		}
		// Every accumulator format must support blending too.
		for (int buffer : buffers) {
			var format = properties.oit(shadow).accumulate(buffer).format().toGpuFormat();
			if (!blendable(format)) {
					FlwBackend.LOGGER.info("Forward OIT unavailable for {}: accumulator blending unsupported for target {}", source.getName(), buffer);
				return null;
			}
		}
		return new Plan(properties, source, buffers, shadow);
	}

	private static boolean blendable(GpuFormat format) {
		if (VkContext.isVulkanHost()) {
			try (var stack = MemoryStack.stackPush()) {
				var properties = VkFormatProperties.calloc(stack);
				VK10.vkGetPhysicalDeviceFormatProperties(
						VkContext.device().vkDevice().getPhysicalDevice(),
						VulkanConst.toVk(format),
						properties
				);
				// The blend bit is checked only for optimal tiling features.
				return (properties.optimalTilingFeatures() & VK10.VK_FORMAT_FEATURE_COLOR_ATTACHMENT_BLEND_BIT) != 0;
			}
		}

		// OpenGL reports framebuffer blend support through internal format queries,
		// which need OpenGL 4.3 or ARB_internalformat_query2.
		var capabilities = GlCompat.CAPABILITIES;
		if (!capabilities.OpenGL43 && !capabilities.GL_ARB_internalformat_query2) {
			return false;
		}
		// Any nonzero answer counts as blendable, so support with caveats is accepted as well as
		// full support.
		return GL42C.glGetInternalformati(
				GL11C.GL_TEXTURE_2D,
				GlConst.toGlInternalId(format),
				GL43C.GL_FRAMEBUFFER_BLEND
		) != 0;
	}

	private static void retire(GpuTextureView view) {
		// The texture is taken before deferring, because the view is closed first inside the
		// deferred task.
		var texture = view.texture();
		// Closing is handed to the backend's retire queue instead of being done at once.
		Iris.getRenderBackend().retire(() -> {
			view.close();
			texture.close();
		});
	}

	public static void release(IrisRenderingPipeline pipeline) {
		// A pipeline that does not own the cache leaves it as it is.
		if (owner == pipeline) {
			release();
		}
	}

	private static void release() {
		for (int i = 0; i < CACHED.length; i++) {
			if (CACHED[i] != null) {
				CACHED[i].close();
			}
			// Clearing the slot and its flag makes the next get call find again.
			CACHED[i] = null;
			CHECKED[i] = false;
		}
		owner = null;
	}

	GuestShaders.OitSpec spec(OitPass pass) {
		return new GuestShaders.OitSpec(pass, plan.properties().oit(plan.shadow()), plan.buffers(), plan.shadow());
	}

	private List<String> samplerNames() {
		// Order is depth range, blue noise, coefficients set-major, then accumulators by position;
		// this matches prepare and registerSamplers.
		var result = new ArrayList<String>(List.of("_flw_depthRange", "_flw_blueNoise"));
		var ranks = plan.properties().oit(plan.shadow()).ranks();
		for (int set = 0; set < ranks.length; set++) {
			for (int layer = 0, layers = GuestOitCodegen.layers(ranks[set]); layer < layers; layer++) {
				result.add("_flw_coefficients" + set + "_" + layer);
			}
		}
		for (int slot = 0; slot < plan.buffers().length; slot++) {
			result.add("_flw_accumulate" + slot);
		}
		return result;
	}

	public boolean hasCoefficients() {
		return plan.properties().oit(plan.shadow()).ranks().length != 0;
	}

	public void prepare() {
		var depth = depth();
		// A size of zero after release always differs from the real depth size, so targets are
		// rebuilt.
		if (width != depth.getWidth(0) || height != depth.getHeight(0)) {
			releaseTargets();
			width = depth.getWidth(0);
			height = depth.getHeight(0);
			range = texture(GpuFormat.RGBA32_FLOAT);
			textures.put("_flw_depthRange", range);
			var oit = plan.properties().oit(plan.shadow());
			var ranks = oit.ranks();
			for (int set = 0; set < ranks.length; set++) {
				for (int layer = 0, layers = GuestOitCodegen.layers(ranks[set]); layer < layers; layer++) {
					var view = texture(GpuFormat.RGBA16_FLOAT);
					coefficients.add(view);
					textures.put("_flw_coefficients" + set + "_" + layer, view);
				}
			}
			for (int slot = 0; slot < plan.buffers().length; slot++) {
				// The accumulator format is looked up by the draw-buffer number at this position.
				var view = texture(plan.properties().oit(plan.shadow()).accumulate(plan.buffers()[slot]).format().toGpuFormat());
				accumulate.add(view);
				textures.put("_flw_accumulate" + slot, view);
			}
		}
		// Put on every call, because releaseTargets clears the whole map, blue noise included.
		textures.put("_flw_blueNoise", NoiseTextures.BLUE_NOISE.getTextureView());
		// The range target's first two channels are cleared to -1e30 and the rest to zero every
		// frame; coefficients and accumulators start at zero.
		Iris.getRenderBackend().commands().clearColors(List.of(range), new Vector4f(-1.0e30f, -1.0e30f, 0.0f, 0.0f));
		if (!coefficients.isEmpty()) {
			Iris.getRenderBackend().commands().clearColors(coefficients, new Vector4f(0.0f, 0.0f, 0.0f, 0.0f));
		}
		Iris.getRenderBackend().commands().clearColors(accumulate, new Vector4f(0.0f, 0.0f, 0.0f, 0.0f));
	}

	GpuTextureView depth() {
		return plan.shadow()
				? ((ShadowRenderTargets) parent.shadowTargetsSupplier.get()).getDepthTextureView(0)
				: parent.renderTargets.getDepthTextureView(0);
	}

	/**
	 * Each pass renders into exactly one group: the single range view, the coefficients or the
	 * accumulators.
	 */
	List<GpuTextureView> colors(OitPass pass) {
		return switch (pass) {
			case DEPTH_RANGE -> List.of(range);
			case COEFFICIENTS -> coefficients;
			case EVALUATE -> accumulate;
		};
	}

	GpuTextureView texture(String name) {
		return textures.get(name);
	}

	/**
	 * The composite runs first into the pack's merged buffers, then the depth fill draws six
	 * indices through the indirect command with the range texture as input.
	 */
	public void composite() {
		composite.draw(output.getColorViews(), new ViewportData(1.0f, 0.0f, 0.0f),
				Minecraft.getInstance().level.getGameTime(), SystemTimeUniforms.COUNTER.getAsInt());
		depthFill.draw(List.of(), depth(), Map.of("_flw_depthRange", range), indices, command.slice(), 0);
	}

	private GpuTextureView texture(GpuFormat format) {
		var texture = RenderSystem.getDevice().createTexture(
				"flywheel wavelet target",
				15,
				format,
				width,
				height,
				1,
				1
		);
		return RenderSystem.getDevice().createTextureView(texture);
	}

	/**
	 * Each view is retired, the lists and name map are emptied, and the size is reset so that
	 * prepare rebuilds.
	 */
	private void releaseTargets() {
		if (range != null) {
			retire(range);
		}
		coefficients.forEach(ExperimentalOit::retire);
		coefficients.clear();
		accumulate.forEach(ExperimentalOit::retire);
		accumulate.clear();
		textures.clear();
		range = null;
		width = height = 0;
	}

	@Override
	public void close() {
		// Targets are released first, then both programs are closed, and the two buffers are
		// retired rather than closed at once.
		releaseTargets();
		composite.destroy();
		depthFill.close();
		Iris.getRenderBackend().retire(indices::close);
		Iris.getRenderBackend().retire(command::close);
	}

	/**
	 * buffers holds the draw-buffer numbers; for shadow programs without declared buffers it is
	 * {0, 1}.
	 */
	private record Plan(ContractProperties properties, ProgramSource source, int[] buffers, boolean shadow) {
	}
}
