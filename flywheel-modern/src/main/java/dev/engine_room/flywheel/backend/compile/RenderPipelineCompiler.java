package dev.engine_room.flywheel.backend.compile;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import dev.engine_room.flywheel.backend.BackendRecovery;
import dev.engine_room.flywheel.backend.BackendUnavailableException;
import dev.engine_room.flywheel.backend.FlwBackend;
import dev.engine_room.flywheel.backend.vk.VkContext;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Compiles Flywheel's render pipelines on the device and caches them per pipeline object until the
 * next resource reload. Pipelines compiled inside a {@link #warm} warm-up are ready before they
 * are drawn; others compile on first use.
 */
public final class RenderPipelineCompiler {
	/**
	 * Keyed by object identity, so equal but distinct pipeline objects compile separately. The map
	 * is not synchronized and is meant for the render thread.
	 */
	private static final Map<RenderPipeline, CompiledRenderPipeline> COMPILED = new IdentityHashMap<>();
	/**
	 * Only tells compile whether to log a first-use compile.
	 */
	private static boolean warming;

	private RenderPipelineCompiler() {
	}

	/**
	 * Forgets every compiled and adapted pipeline, which were built from the previous resources.
	 */
	public static void reset() {
		COMPILED.clear();
		// Adapted Vulkan pipelines exist only on a Vulkan host, so they are reset only there.
		NativeOitPipelines.reset();
		if (VkContext.isVulkanHost()) {
			VkNativeOitPipelines.reset();
		}
	}

	/**
	 * Runs the declarations, and then the registered native resources, as one warm-up on the render
	 * thread. Warm-ups cannot nest.
	 */
	public static void warm(Runnable declarations) {
		RenderSystem.assertOnRenderThread();
		if (warming) {
			throw new IllegalStateException("Pipeline warm-ups cannot nest");
		}
		// Cleared in finally, so a failing declaration or native resource does not leave later
		// warm-ups refused as nested.
		warming = true;
		try {
			declarations.run();
			ShaderWarmup.warmNativeResources();
		} finally {
			warming = false;
		}
	}

	/**
	 * Runs the builds of an optional feature; if one fails, the feature is marked unavailable until
	 * the next reload and is not built again.
	 */
	public static void feature(String feature, Runnable builds) {
		if (!ProgramAvailability.available(feature)) {
			return;
		}
		try {
			builds.run();
		} catch (RuntimeException failure) {
			// Only a RuntimeException marks the feature. An Error propagates and leaves the
			// feature available.
			ProgramAvailability.unavailable(feature);
			FlwBackend.LOGGER.warn("Programs of {} are unavailable: {}", feature, failure.getMessage());
		}
	}

	public static void precompile(RenderPipeline pipeline, AssembledShaderSource source) {
		compile(pipeline, source);
	}

	/**
	 * The pipeline compiled from the source; throws, now and until the next reload, if it does not
	 * build.
	 */
	public static CompiledRenderPipeline compile(RenderPipeline pipeline, AssembledShaderSource source) {
		RenderSystem.assertOnRenderThread();
		var compiled = COMPILED.get(pipeline);
		if (compiled != null) {
			return compiled;
		}
		// A failure recorded earlier for this location is rethrown without compiling again, until
		// the next reload.
		var failure = BackendRecovery.failure(pipeline.getLocation());
		if (failure != null) {
			throw failure;
		}
		if (!warming) {
			FlwBackend.LOGGER.debug("Compiling {} on first use", pipeline.getLocation());
		}
		try {
			compiled = RenderSystem.getDevice().precompilePipeline(pipeline, source);
		} catch (RuntimeException e) {
			// Recording the failure makes later compile and get calls for this location throw at
			// once.
			throw BackendRecovery.fail(pipeline.getLocation(), e);
		}
		COMPILED.put(pipeline, compiled);
		return compiled;
	}

	/**
	 * Compiles a pipeline of the game's own shader sources. A required one that does not build
	 * throws; any other is reported and refused by {@link #get} until the next reload.
	 */
	public static void precompileNative(RenderPipeline pipeline, boolean required) {
		// Only BackendUnavailableException is swallowed for an optional pipeline. Any other
		// exception propagates even when it is not required.
		try {
			get(pipeline);
		} catch (BackendUnavailableException e) {
			if (required) {
				throw e;
			}
		}
	}

	/**
	 * A pipeline compiled here, or else the game's compile of its own shader sources.
	 */
	public static CompiledRenderPipeline get(RenderPipeline pipeline) {
		var compiled = COMPILED.get(pipeline);
		if (compiled != null) {
			return compiled;
		}
		var failure = BackendRecovery.failure(pipeline.getLocation());
		if (failure != null) {
			throw failure;
		}
		// Falls back to the game's own compile. Null means it did not build, and that failure is
		// recorded like a compile failure.
		compiled = RenderSystem.getCompiledPipelineNullable(pipeline);
		if (compiled == null) {
			throw BackendRecovery.fail(pipeline.getLocation(), new BackendUnavailableException("Pipeline " + pipeline.getLocation() + " did not compile"));
		}
		return compiled;
	}
}
