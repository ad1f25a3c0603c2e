/*
 * Adapts the game's order-independent-transparency producer pipelines into Flywheel variants for
 * GL. Producers are recognised by their shader defines and collected in REGISTERED. Adapted copies
 * are cached per base pipeline and Variant in PIPELINES, and each carries a source lambda that
 * reassembles its shaders for that variant. precompileSelected compiles them ahead of time on the
 * render thread, select compiles the matching one while a producer replay scope is active, and
 * reset clears both caches along with the raw shader cache.
 */
package dev.engine_room.flywheel.backend.compile;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.BlendFactor;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.BlendOp;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.ShaderType;
import com.mojang.renderpearl.api.pipeline.UniformType;
import com.mojang.renderpearl.api.vertex.VertexFormat;
import com.mojang.renderpearl.backend.opengl.GlProgram;
import com.mojang.renderpearl.backend.opengl.Uniform;

import dev.engine_room.flywheel.backend.OitConfig;
import dev.engine_room.flywheel.backend.compile.core.Compilation;

import java.util.Collections;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.oit.OitPipelineSet;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;
import org.lwjgl.opengl.GL31C;

public final class NativeOitPipelines {
	/**
	 * Max blending on colour and alpha keeps the largest value written to each texel. The DEPTH
	 * target uses it.
	 */
	private static final BlendFunction MAX_BLEND = new BlendFunction(
			BlendFactor.ONE,
			BlendFactor.ONE,
			BlendOp.MAX,
			BlendFactor.ONE,
			BlendFactor.ONE,
			BlendOp.MAX
	);
	private static final ColorTargetState DEPTH = new ColorTargetState(
			Optional.of(MAX_BLEND),
			GpuFormat.RGBA32_FLOAT,
			15
	);
	private static final ColorTargetState ADDITIVE = new ColorTargetState(
			Optional.of(BlendFunction.ADDITIVE),
			GpuFormat.RGBA16_FLOAT,
			15
	);
	/**
	 * Used by the insert variants, which write no blended colour.
	 */
	private static final ColorTargetState NO_COLOR = new ColorTargetState(Optional.empty(), GpuFormat.RGBA8_UNORM, 0);
	/**
	 * Keyed by identity, so distinct pipeline objects never share adapted copies. Each EnumMap
	 * holds at most one AdaptedPipeline per variant.
	 */
	private static final Map<RenderPipeline, EnumMap<NativeOitProducers.Variant, AdaptedPipeline>> PIPELINES = new IdentityHashMap<>();
	/**
	 * Identity set of producer pipelines. It is filled by register and also by adapted when it
	 * first sees a base.
	 */
	private static final Set<RenderPipeline> REGISTERED = Collections.newSetFromMap(new IdentityHashMap<>());

	private NativeOitPipelines() {
	}

	/**
	 * Pipelines that define none of the three producer stages are ignored, so REGISTERED only ever
	 * holds producers.
	 */
	public static void register(RenderPipeline pipeline) {
		RenderSystem.assertOnRenderThread();
		if (NativeOitProducers.isProducer(pipeline.getShaderDefines())) {
			REGISTERED.add(pipeline);
		}
	}

	public static void register(OitPipelineSet pipelines) {
		register(pipelines.depthBoundsPipeline());
		register(pipelines.transmittancePipeline());
		register(pipelines.accumulatePipeline());
	}

	/**
	 * Registers every required game pipeline first, then returns an immutable snapshot. The
	 * snapshot's order is whatever the identity set iterates in.
	 */
	public static List<RenderPipeline> registeredPipelines() {
		RenderSystem.assertOnRenderThread();
		for (RenderPipeline pipeline : RenderPipelines.requiredPipelines()) {
			register(pipeline);
		}
		return List.copyOf(REGISTERED);
	}

	/**
	 * With a null insert mode, every registered producer is precompiled in the wavelet variant for
	 * its stage, and evaluate producers are precompiled twice (accumulate and emission). With an
	 * insert mode, depth-range producers are compiled unadapted and evaluate producers in that
	 * insert variant, inside the insert feature. Transmittance producers are skipped in that case.
	 */
	public static void precompileSelected(@Nullable OitInsertMode insert) {
		RenderSystem.assertOnRenderThread();
		if (NativeOitScope.active() != null) {
			throw new IllegalStateException("Cannot warm native OIT pipelines during producer replay");
		}
		for (RenderPipeline pipeline : RenderPipelines.requiredPipelines()) {
			register(pipeline);
		}
		// The game's own depth blit and depth-bounds pipelines are warmed alongside the producers.
		RenderSystem.getCompiledPipeline(RenderPipelines.BLIT_DEPTH);
		RenderSystem.getCompiledPipeline(RenderPipelines.BLIT_DEPTH_BOUNDS);
		RenderSystem.getCompiledPipeline(RenderPipelines.OIT_DEPTH_BOUNDS_CULL);
		RenderSystem.getCompiledPipeline(RenderPipelines.BLIT_DEPTH_DURING_DEPTH_BOUNDS);

		if (insert == null) {
			for (var pipeline : REGISTERED) {
				var stage = NativeOitProducers.stage(pipeline.getShaderDefines());
				if (stage == OitMode.DEPTH_RANGE) {
					precompile(pipeline, NativeOitProducers.Variant.DEPTH);
				} else if (stage == OitMode.GENERATE_COEFFICIENTS) {
					precompile(pipeline, NativeOitProducers.Variant.COEFFICIENTS);
				} else if (stage == OitMode.EVALUATE) {
					precompile(pipeline, NativeOitProducers.Variant.ACCUMULATE);
					precompile(pipeline, NativeOitProducers.Variant.EMISSION);
				}
			}
			return;
		}
		for (var pipeline : REGISTERED) {
			if (NativeOitProducers.stage(pipeline.getShaderDefines()) == OitMode.DEPTH_RANGE) {
				// In insert mode, depth-range producers run as the plain game pipeline, not an
				// adapted copy.
				RenderSystem.getCompiledPipeline(pipeline);
			}
		}
		RenderPipelineCompiler.feature(ProgramAvailability.insert(insert), () -> {
			var variant = NativeOitProducers.Variant.insert(insert);
			for (var pipeline : REGISTERED) {
				if (NativeOitProducers.stage(pipeline.getShaderDefines()) == OitMode.EVALUATE) {
					precompile(pipeline, variant);
				}
			}
		});
	}

	/**
	 * Goes through the adapted cache, so a later select compiles the very same AdaptedPipeline
	 * object.
	 */
	private static void precompile(RenderPipeline base, NativeOitProducers.Variant variant) {
		var pipeline = adapted(base, variant);
		RenderPipelineCompiler.precompile(pipeline, pipeline.source);
	}

	@Nullable
	static CompiledRenderPipeline select(NativeOitScope scope, RenderPipeline pipeline) {
		if (!NativeOitProducers.isProducer(pipeline.getShaderDefines())) {
			return null;
		}
		scope.variant.requireStage(pipeline);
		NativeOitScope.selected(NativeOitProducers.defined(pipeline.getShaderDefines(), NativeOitProducers.ADDITIVE));
		var adapted = adapted(pipeline, scope.variant);
		return RenderPipelineCompiler.compile(adapted, adapted.source);
	}

	/**
	 * Creating a base's map also registers the base. A pipeline first seen here is therefore
	 * included in later precompiles and cleared by reset.
	 */
	private static AdaptedPipeline adapted(RenderPipeline pipeline, NativeOitProducers.Variant variant) {
		var variants = PIPELINES.computeIfAbsent(pipeline, base -> {
			REGISTERED.add(base);
			return new EnumMap<>(NativeOitProducers.Variant.class);
		});
		return variants.computeIfAbsent(variant, key -> new AdaptedPipeline(pipeline, key));
	}

	/**
	 * Pipelines that were only registered explicitly must be registered again after this.
	 * precompileSelected re-adds the required game pipelines itself.
	 */
	public static void reset() {
		PIPELINES.clear();
		REGISTERED.clear();
		NativeOitProducers.reset();
	}

	/**
	 * Only adapted copies whose base matched the Sodium check can return true; any other pipeline
	 * returns false.
	 */
	public static boolean supportsPushConstants(RenderPipeline pipeline) {
		return pipeline instanceof AdaptedPipeline adapted && adapted.sodiumPushConstants;
	}

	public static GlProgram createProgram(RenderPipeline pipeline, int handle) {
		return supportsPushConstants(pipeline)
				? new PushConstantProgram(handle, pipeline.getLocation().toString())
				: new GlProgram(handle, pipeline.getLocation().toString());
	}

	private static final Identifier SODIUM_VERTEX = Identifier.fromNamespaceAndPath("sodium", "blocks/block_layer_opaque");

	/**
	 * Copy of a base pipeline under a new location, with its own bind layouts and colour targets.
	 * Shaders, defines, depth-stencil state, polygon mode, culling, vertex formats, topology,
	 * push-constant size and sort key come from the base.
	 */
	private static final class AdaptedPipeline extends RenderPipeline {
		private final AssembledShaderSource source;
		private final boolean sodiumPushConstants;

		private AdaptedPipeline(RenderPipeline base, NativeOitProducers.Variant variant) {
			super(NativeOitProducers.location("native_oit", variant, base), base.getShaders(), base.getShaderDefines(),
					layouts(base, variant), colors(variant), base.getDepthStencilState(),
					base.getPolygonMode(), base.isCull(), base.getVertexFormatBindings().toArray(VertexFormat[]::new),
					base.getPrimitiveTopology(), base.pushConstantSize(), base.getSortKey());
			// Sodium's block vertex shader reads its region data from a 20-byte push-constant block
			sodiumPushConstants = base.pushConstantSize() == 20
					&& SODIUM_VERTEX.equals(base.getShaders().get(ShaderType.VERTEX));
			// The lambda captures the variant and the Sodium flag, so assemble rebuilds each
			// shader stage on demand with the same settings.
			source = (id, type) -> assemble(id, type, variant, sodiumPushConstants);
		}
	}

	/**
	 * Exposes a uniform block in the linked program as the program's push-constant UBO.
	 */
	private static final class PushConstantProgram extends GlProgram {
		private final Uniform.Ubo pushConstants = new Uniform.Ubo(0);

		private PushConstantProgram(int handle, String label) {
			super(handle, label);
			// The block name comes from the PC define that assemble adds for Sodium vertex
			// shaders. If the linked program lacks the block, construction fails rather than
			// leaving the data unbound.
			int block = GL31C.glGetUniformBlockIndex(handle, "_push_constants");
			if (block == GL31C.GL_INVALID_INDEX) {
				throw new IllegalStateException("Native Sodium OIT pipeline is missing its region push-constant block: " + label);
			}
			// Binds the shader's block to the binding held by pushConstants, so data uploaded
			// through pushConstant reaches it.
			GL31C.glUniformBlockBinding(handle, block, pushConstants.blockBinding());
		}

		@Override
		public Uniform.Ubo pushConstant() {
			return pushConstants;
		}
	}

	/**
	 * Drops the game's own depth-bounds and coefficient samplers, and adds Projection if it is
	 * absent. For coefficient, accumulate and emission variants, it appends a group with
	 * depth-range and blue-noise samplers. Accumulate and emission also get four coefficient
	 * samplers unless coefficients come from an array. Example: ACCUMULATE without the array adds
	 * 6 samplers and COEFFICIENTS adds 2. Depth and insert variants add no group.
	 */
	private static List<BindGroupLayout> layouts(RenderPipeline base, NativeOitProducers.Variant variant) {
		var result = NativeOitProducers.layouts(base, NativeOitProducers.NATIVE_READS::contains, true);
		if (variant == NativeOitProducers.Variant.COEFFICIENTS
				|| variant == NativeOitProducers.Variant.ACCUMULATE
				|| variant == NativeOitProducers.Variant.EMISSION) {
			var reads = BindGroupLayout.builder()
					.withUniform("_flw_depthRange", UniformType.COMBINED_IMAGE_SAMPLER)
					.withUniform("_flw_blueNoise", UniformType.COMBINED_IMAGE_SAMPLER);
			if (variant != NativeOitProducers.Variant.COEFFICIENTS && !OitConfig.coefficientArray()) {
				for (int i = 0; i < 4; i++) {
					reads.withUniform("_flw_coefficients" + i, UniformType.COMBINED_IMAGE_SAMPLER);
				}
			}
			result.add(reads.build());
		}
		return result;
	}

	/**
	 * COEFFICIENTS writes four additive RGBA16F targets. Accumulate and emission write one, and
	 * depth writes one RGBA32F max-blended target.
	 */
	private static ColorTargetState[] colors(NativeOitProducers.Variant variant) {
		return switch (variant) {
			case DEPTH -> new ColorTargetState[]{DEPTH};
			case COEFFICIENTS -> new ColorTargetState[]{ADDITIVE, ADDITIVE, ADDITIVE, ADDITIVE};
			case ACCUMULATE, EMISSION -> new ColorTargetState[]{ADDITIVE};
			case KBUFFER, MLAB, ABUFFER -> new ColorTargetState[]{NO_COLOR};
			// ORIGINAL is never adapted, so reaching it here is an error.
			case ORIGINAL -> throw new IllegalArgumentException("GL adapts native producers only");
		};
	}

	/**
	 * The fragment stage wraps the native shader in Flywheel OIT code. Other stages embed the
	 * native source almost unchanged, with gl_VertexIndex mapped to GL's gl_VertexID.
	 */
	private static String assemble(Identifier id, ShaderType type, NativeOitProducers.Variant variant, boolean sodiumPushConstants) {
		var compilation = new Compilation();
		compilation.version(ShaderAssembly.glslVersion());
		compilation.polyfillFmaIfMissing();
		if (type == ShaderType.FRAGMENT) {
			NativeOitProducers.assembleFragment(compilation, variant, false, OitConfig.coefficientArray(), id);
		} else {
			compilation.define("gl_VertexIndex", "gl_VertexID");
			// For Sodium, the defines rewrite a push_constant layout qualifier to std140 and name
			// the block _push_constants, which PushConstantProgram then looks up.
			if (sodiumPushConstants) {
				compilation.define("VULKAN", "100");
				compilation.define("push_constant", "std140");
				compilation.define("PC", "_push_constants");
			}
			compilation.appendComponent(new ShaderAssembly.RawSource(id.toString(), NativeOitProducers.rawShader(id, type)));
		}
		return compilation.assembledSource();
	}
}
