/*
 * Recognises the game's OIT producer pipelines by their shader defines and builds the Flywheel
 * shader text that replaces them. Variant pairs each adapted form with the mode it compiles, the
 * native stage it accepts, and an optional insert mode. Raw native shaders are read from the
 * resource manager with their #version removed, and cached per id and stage until reset.
 * assembleFragment places one between Flywheel includes taken from FlwPrograms.SOURCES, so a
 * reload must have loaded those sources first.
 */
package dev.engine_room.flywheel.backend.compile;

import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.ShaderType;

import dev.engine_room.flywheel.backend.compile.core.Compilation;
import dev.engine_room.flywheel.lib.util.ResourceUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.ShaderDefines;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

final class NativeOitProducers {
	static final String DEPTH_BOUNDS = "OIT_DEPTH_BOUNDS";
	static final String TRANSMITTANCE = "OIT_TRANSMITTANCE";
	static final String ACCUMULATE = "OIT_ACCUMULATE";
	static final String ADDITIVE = "OIT_ADDITIVE";
	/**
	 * Sampler names from native pipelines that the GL adaptation removes from its layouts.
	 */
	static final Set<String> NATIVE_READS = Set.of("DepthBoundsSampler", "Coeff0", "Coeff1", "Coeff2", "Coeff3");

	private static final Identifier ADAPTER = ResourceUtil.rl("internal/native_oit.glsl");
	private static final Identifier WRAPPER = ResourceUtil.rl("internal/native_oit_main.glsl");
	private static final Identifier WAVELET = ResourceUtil.rl("internal/wavelet.glsl");
	private static final Identifier PRODUCER = ResourceUtil.rl("internal/oit_producer.glsl");
	// Native shaders carry their own #version line, which is stripped before they are embedded
	private static final Pattern VERSION = Pattern.compile("(?m)^\\s*#version[^\\r\\n]*");
	/**
	 * A concurrent map, so computeIfAbsent reads each id and stage pair at most once until reset.
	 */
	private static final Map<ShaderKey, String> RAW_SHADERS = new ConcurrentHashMap<>();

	private NativeOitProducers() {
	}

	/**
	 * A define counts whether it is a bare flag or carries a value.
	 */
	static boolean defined(ShaderDefines defines, String name) {
		return defines.flags().contains(name) || defines.values().containsKey(name);
	}

	/**
	 * The checks run in order, so a pipeline that defines both OIT_DEPTH_BOUNDS and OIT_ACCUMULATE
	 * is treated as DEPTH_RANGE.
	 */
	static @Nullable OitMode stage(ShaderDefines defines) {
		if (defined(defines, DEPTH_BOUNDS)) {
			return OitMode.DEPTH_RANGE;
		}
		if (defined(defines, TRANSMITTANCE)) {
			return OitMode.GENERATE_COEFFICIENTS;
		}
		if (defined(defines, ACCUMULATE)) {
			return OitMode.EVALUATE;
		}
		return null;
	}

	static boolean isProducer(ShaderDefines defines) {
		return stage(defines) != null;
	}

	/**
	 * Example: family native_oit, variant ACCUMULATE and base minecraft:foo/bar give
	 * pipeline/native_oit/accumulate/minecraft/foo/bar in the namespace ResourceUtil.rl uses.
	 */
	static Identifier location(String family, Variant variant, RenderPipeline base) {
		return ResourceUtil.rl("pipeline/" + family + "/" + variant.name().toLowerCase(Locale.ROOT) + "/"
				+ base.getLocation().getNamespace() + "/" + base.getLocation().getPath());
	}

	/**
	 * Keeps each bind group, in order, without the uniforms that dropped matches. A group left
	 * empty is removed entirely. When projection is set and no kept uniform is named Projection,
	 * the standard projection group is appended last.
	 */
	static List<BindGroupLayout> layouts(RenderPipeline base, Predicate<String> dropped, boolean projection) {
		List<BindGroupLayout> result = new ArrayList<>();
		boolean declared = false;
		for (var layout : base.getBindGroupLayouts()) {
			List<BindGroupLayout.UniformDescription> uniforms = layout.uniforms().stream()
					.filter(uniform -> !dropped.test(uniform.name()))
					.toList();
			if (uniforms.isEmpty()) {
				continue;
			}
			declared |= uniforms.stream().anyMatch(uniform -> uniform.name().equals("Projection"));
			result.add(new BindGroupLayout(uniforms));
		}
		if (projection && !declared) {
			result.add(BindGroupLayouts.PROJECTION);
		}
		return result;
	}

	static String rawShader(Identifier id, ShaderType type) {
		return RAW_SHADERS.computeIfAbsent(new ShaderKey(id, type), key -> readShader(key.id, key.type));
	}

	/**
	 * Resolves the id to the stage's file path. A missing resource throws NoSuchElementException
	 * from orElseThrow, which is not wrapped. Only the first #version line is removed.
	 */
	static String readShader(Identifier id, ShaderType type) {
		try {
			return VERSION.matcher(Minecraft.getInstance().getResourceManager()
					.getResource(type.idConverter().idToFile(id))
					.orElseThrow()
					.readAllAsString())
					.replaceFirst("");
		} catch (IOException failure) {
			throw new IllegalStateException("Could not read native shader " + id, failure);
		}
	}

	static void reset() {
		RAW_SHADERS.clear();
	}

	/**
	 * The native main is compiled as _flw_nativeMain. Insert variants pull in the MLAB include
	 * with its producer defines. Wavelet variants define their mode and optional emission and
	 * coefficient-array switches, include the wavelet code, and include the producer code for
	 * every stage except evaluate. The adapter, the native shader and the wrapper always follow,
	 * in that order.
	 */
	static void assembleFragment(Compilation compilation, Variant variant, boolean localRead, boolean coefficientArray, Identifier id) {
		compilation.define("MINECRAFT_OIT_GLSL");
		compilation.define("main", "_flw_nativeMain");
		if (localRead) {
			compilation.define("_FLW_OIT_LOCAL_READ");
		}
		if (variant.insert != null) {
			RenderPassShaders.mlabProducerDefines(compilation, variant.insert);
			ShaderAssembly.appendComponents(compilation, List.of(FlwPrograms.SOURCES.get(RenderPassShaders.MLAB)));
		} else {
			compilation.define(variant.mode.define);
			if (variant == Variant.EMISSION) {
				compilation.define("_FLW_OIT_EMISSION");
			}
			if (coefficientArray) {
				compilation.define("_FLW_COEFF_ARRAY");
			}
			ShaderAssembly.appendComponents(compilation, List.of(FlwPrograms.SOURCES.get(WAVELET)));
			if (variant.mode != OitMode.EVALUATE) {
				ShaderAssembly.appendComponents(compilation, List.of(FlwPrograms.SOURCES.get(PRODUCER)));
			}
		}
		ShaderAssembly.appendComponents(compilation, List.of(FlwPrograms.SOURCES.get(ADAPTER)));
		compilation.appendComponent(new ShaderAssembly.RawSource(id.toString(), rawShader(id, ShaderType.FRAGMENT)));
		ShaderAssembly.appendComponents(compilation, List.of(FlwPrograms.SOURCES.get(WRAPPER)));
	}

	private record ShaderKey(Identifier id, ShaderType type) {
	}

	/**
	 * ORIGINAL accepts only non-producers. Wavelet variants accept producers of their own stage.
	 * Insert variants compile with mode OFF yet accept only evaluate (OIT_ACCUMULATE) producers.
	 */
	enum Variant {
		ORIGINAL(OitMode.OFF, null, null),
		DEPTH(OitMode.DEPTH_RANGE, OitMode.DEPTH_RANGE, null),
		COEFFICIENTS(OitMode.GENERATE_COEFFICIENTS, OitMode.GENERATE_COEFFICIENTS, null),
		ACCUMULATE(OitMode.EVALUATE, OitMode.EVALUATE, null),
		EMISSION(OitMode.EVALUATE, OitMode.EVALUATE, null),
		KBUFFER(OitMode.OFF, OitMode.EVALUATE, OitInsertMode.KBUFFER),
		MLAB(OitMode.OFF, OitMode.EVALUATE, OitInsertMode.MLAB),
		ABUFFER(OitMode.OFF, OitMode.EVALUATE, OitInsertMode.ABUFFER);

		final OitMode mode;
		final @Nullable OitMode nativeStage;
		final @Nullable OitInsertMode insert;

		Variant(OitMode mode, @Nullable OitMode nativeStage, @Nullable OitInsertMode insert) {
			this.mode = mode;
			this.nativeStage = nativeStage;
			this.insert = insert;
		}

		/**
		 * Example: EVALUATE with emission gives EMISSION, without gives ACCUMULATE. Emission at
		 * any other stage throws, as does OFF.
		 */
		static Variant wavelet(OitMode mode, boolean emission) {
			if (emission && mode != OitMode.EVALUATE) {
				throw new IllegalArgumentException("Native emission requires the evaluate stage");
			}
			return switch (mode) {
				case DEPTH_RANGE -> DEPTH;
				case GENERATE_COEFFICIENTS -> COEFFICIENTS;
				case EVALUATE -> emission ? EMISSION : ACCUMULATE;
				case OFF -> throw new IllegalArgumentException("Native OIT replay requires a producer stage");
			};
		}

		static Variant insert(OitInsertMode mode) {
			return switch (mode) {
				case KBUFFER -> KBUFFER;
				case MLAB -> MLAB;
				case ABUFFER -> ABUFFER;
			};
		}

		/**
		 * Compares the stage with nativeStage by identity, so ORIGINAL, with a null stage, accepts
		 * only pipelines whose stage is null.
		 */
		void requireStage(RenderPipeline pipeline) {
			if (NativeOitProducers.stage(pipeline.getShaderDefines()) != nativeStage) {
				throw new IllegalStateException("Native OIT pipeline " + pipeline
						+ " belongs to another producer stage");
			}
		}
	}
}
