/*
 * Compiles native Vulkan OIT producer pipelines ahead of use, in one of two layouts chosen from
 * the current programs. With the fused layout, it builds pass specs for each water and
 * custom-cloud combination. For every phase of each pass it compiles the utility blits or the
 * matching producers, then hands the pass to one shared engine warmup snapshot. With the separate
 * layout, it compiles the utility pipelines once and then per-mode producer variants for the main
 * depth format. Declarations are sorted into terrain, cloud or main by their vertex shader
 * identifier.
 */
package dev.engine_room.flywheel.backend.compile;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.ShaderType;

import dev.engine_room.flywheel.backend.engine.indirect.VkNativeOitPass;
import dev.engine_room.flywheel.backend.vk.VkContext;

import java.util.List;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;
import org.lwjgl.vulkan.VK10;

/// Precompiles native Vulkan OIT producer pipelines.
final class NativeVkWarmup {
    /**
     * Second depth format for terrain and cloud producers in the separate layout, compiled in
     * addition to the main depth format when the two differ.
     */
    private static final int PRODUCER_DEPTH = VK10.VK_FORMAT_D32_SFLOAT;

    private NativeVkWarmup() {
    }

    /**
     * A null insert disables the insert flag on every spec. The extra spec with its fourth flag
     * set is built only for custom passes when custom clouds are supported, so at most six fused
     * passes plus the emission pass are warmed.
     */
    static void precompileSelected(@Nullable OitInsertMode insert) {
        var declarations = NativeOitPipelines.registeredPipelines();
        var depth = VkContext.mainDepthFormat();
        if (!VkNativeOitPass.fused(VkPrograms.get())) {
            precompileSeparate(declarations, insert, depth);
            return;
        }
        // Taken once so that every pass warmed below, including the emission pass, goes through
        // the same snapshot.
        var engine = NativeVkEngineWarmup.snapshot();
        for (var water : new boolean[]{false, true}) {
            for (var custom : new boolean[]{false, true}) {
                warm(new VkNativeOitPass.Spec(depth, water, custom, false, insert != null), declarations, insert, engine);
                if (custom && NativeOitWarmup.supportsCustomClouds()) {
                    warm(new VkNativeOitPass.Spec(depth, water, true, true, insert != null), declarations, insert, engine);
                }
            }
        }
        // The emission pass is warmed only without an insert mode. It is passed emission true and
        // no insert.
        if (insert == null) {
            var emission = VkNativeOitPass.getEmission(depth);
            warm(emission, declarations, null, true, NativeOitWarmup.supportsCustomClouds());
            engine.warm(emission, null);
        }
    }

    private static void warm(VkNativeOitPass.Spec spec, List<RenderPipeline> declarations,
                             @Nullable OitInsertMode insert, NativeVkEngineWarmup.Snapshot engine) {
        var pass = VkNativeOitPass.get(spec);
        warm(pass, declarations, insert, false, spec.customClouds());
        engine.warm(pass, insert);
    }

    /**
     * Each phase uses its own compatibility from the pass, so the same declaration may be compiled
     * once per phase it fits.
     */
    private static void warm(VkNativeOitPass pass, List<RenderPipeline> declarations, @Nullable OitInsertMode insert,
                             boolean emission, boolean customClouds) {
        for (var index = 0; index < pass.phaseCount(); index++) {
            var phase = pass.phase(index);
            var compatibility = pass.compatibility(index);
            switch (phase) {
                case CULL_BOUNDS:
                    utility(RenderPipelines.BLIT_DEPTH_BOUNDS, compatibility);
                    utility(RenderPipelines.OIT_DEPTH_BOUNDS_CULL, compatibility);
                    break;
                case WATER_MASK:
                    utility(RenderPipelines.BLIT_DEPTH, compatibility);
                    utility(RenderPipelines.OIT_WATER_MASK, compatibility);
                    break;
                case DEPTH_CLOUD:
                    utility(RenderPipelines.BLIT_DEPTH_DURING_DEPTH_BOUNDS, compatibility);
                    // falls through: the cloud depth phase also compiles its producers
                default:
                    // Only the utility phases above lack an OIT mode, so a producer phase reaching
                    // here with OFF means the pass has no stage to compile for.
                    if (phase.mode() == OitMode.OFF) {
                        throw new IllegalStateException("Native producer warmup has no OIT stage");
                    }
                    for (var base : declarations) {
                        // A declaration is compiled only when the stage read from its shader
                        // defines equals the phase mode and its category fits the phase.
                        if (NativeOitProducers.stage(base.getShaderDefines()) == phase.mode() && category(base, phase, customClouds)) {
                            if (phase.insert()) {
                                VkNativeOitPipelines.precompileInsert(base, insert, compatibility);
                            } else {
                                // The emission flag and its inverse go in together, so an emission
                                // pass never requests the non-emission variant.
                                VkNativeOitPipelines.precompileWavelet(base, phase.mode(), emission, !emission, compatibility);
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Utility pipelines are compiled through RenderSystem as they are, not through the native
     * wavelet path.
     */
    private static void precompileSeparate(List<RenderPipeline> declarations, @Nullable OitInsertMode insert, int depth) {
        for (var pipeline : List.of(
                RenderPipelines.BLIT_DEPTH,
                RenderPipelines.BLIT_DEPTH_BOUNDS,
                RenderPipelines.OIT_DEPTH_BOUNDS_CULL,
                RenderPipelines.BLIT_DEPTH_DURING_DEPTH_BOUNDS,
                RenderPipelines.OIT_WATER_MASK)) {
            RenderSystem.getCompiledPipeline(pipeline);
        }
        for (var base : declarations) {
            var mode = NativeOitProducers.stage(base.getShaderDefines());
            // Declarations without an OIT stage are skipped. With an insert mode,
            // coefficient-generating producers are skipped too.
            if (mode == null || insert != null && mode == OitMode.GENERATE_COEFFICIENTS) {
                continue;
            }
            // With an insert mode, depth-range producers need only their plain compiled pipeline.
            if (insert != null && mode == OitMode.DEPTH_RANGE) {
                RenderSystem.getCompiledPipeline(base);
                continue;
            }
            var terrainOrCloud = terrain(base) || cloud(base);
            VkNativeOitPipelines.precompileSeparate(base, mode, false, insert, depth);
            // If the main depth format is already D32_SFLOAT, the first call covers it and no
            // second variant is made.
            if (terrainOrCloud && depth != PRODUCER_DEPTH) {
                VkNativeOitPipelines.precompileSeparate(base, mode, false, insert, PRODUCER_DEPTH);
            }
            // Evaluate producers also get an emission variant, only when no insert mode is given.
            if (insert == null && mode == OitMode.EVALUATE) {
                VkNativeOitPipelines.precompileSeparate(base, mode, true, null, depth);
            }
        }
    }

    private static void utility(RenderPipeline pipeline, VkNativePipelineCompiler.Compatibility compatibility) {
        VkNativeOitPipelines.precompileWavelet(pipeline, OitMode.DEPTH_RANGE, false, true, compatibility);
    }

    /**
     * Cloud declarations join the main coefficient, evaluate, insert and emission phases only with
     * custom clouds. DEPTH_CUSTOM_CLOUD accepts every declaration.
     */
    private static boolean category(RenderPipeline base, VkNativeOitPass.Phase phase, boolean customClouds) {
        var terrain = terrain(base);
        var cloud = cloud(base);
        return switch (phase) {
            case DEPTH_TERRAIN, COEFFICIENT_TERRAIN, EVALUATE_TERRAIN, INSERT_TERRAIN -> terrain;
            case DEPTH_MAIN -> !terrain && !cloud;
            case COEFFICIENT_MAIN, EVALUATE_MAIN, INSERT_MAIN, EMISSION_MAIN -> !terrain && (!cloud || customClouds);
            case DEPTH_CLOUD, COEFFICIENT_CLOUD, EVALUATE_CLOUD, INSERT_CLOUD -> cloud;
            case DEPTH_CUSTOM_CLOUD -> true;
            default -> throw new IllegalArgumentException("Utility phase has no native producer category: " + phase);
        };
    }

    /**
     * Any vertex shader in the sodium namespace counts as terrain, whatever its path.
     */
    private static boolean terrain(RenderPipeline base) {
        var vertex = base.getShaders().get(ShaderType.VERTEX);
        return vertex.getNamespace().equals("sodium")
                || vertex.getNamespace().equals("minecraft") && vertex.getPath().equals("core/terrain");
    }

    private static boolean cloud(RenderPipeline base) {
        var vertex = base.getShaders().get(ShaderType.VERTEX);
        return vertex.getNamespace().equals("minecraft") && vertex.getPath().equals("core/clouds");
    }
}
