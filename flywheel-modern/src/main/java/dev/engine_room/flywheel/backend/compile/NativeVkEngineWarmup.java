/*
 * Prebuilds Vulkan OIT producer pipelines against each compatibility subpass of a native OIT pass.
 * snapshot captures programs, materials, instance types, light smoothness, whether the mesh
 * backend is current and whether Sodium is on the classpath. Snapshot.warm walks the pass's phases
 * and sends each one to instances or terrain with that phase's mode and insert mode. It then runs
 * the registered terrain hooks when both Sodium and the mesh backend are present. A null insert
 * mode selects wavelet producer pipelines, and a non-null one selects MLAB pipelines.
 */
package dev.engine_room.flywheel.backend.compile;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.engine_room.flywheel.api.backend.Backend;
import dev.engine_room.flywheel.api.backend.BackendManager;
import dev.engine_room.flywheel.api.instance.InstanceType;
import dev.engine_room.flywheel.api.material.Material;
import dev.engine_room.flywheel.backend.BackendConfig;
import dev.engine_room.flywheel.backend.Backends;
import dev.engine_room.flywheel.backend.engine.OitTransparency;
import dev.engine_room.flywheel.backend.engine.indirect.VkNativeOitPass;
import dev.engine_room.flywheel.backend.vk.shader.VkGraphicsPipeline;
import dev.engine_room.flywheel.backend.vk.shader.VkMeshPipeline;
import dev.engine_room.flywheel.lib.util.ShaderWarmupRegistry;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Warms Vulkan OIT producer pipelines for the compatibility subpasses of a native OIT pass.
 */
public final class NativeVkEngineWarmup {
    /**
     * Hooks run in registration order on every warm call.
     */
    private static final List<TerrainHook> TERRAIN_HOOKS = new ArrayList<>();

    private NativeVkEngineWarmup() {
    }

    public static void registerTerrain(TerrainHook hook) {
        TERRAIN_HOOKS.add(hook);
    }

    /**
     * Captures the programs, materials, instance types and backend state used for warming.
     */
    static Snapshot snapshot() {
        // Construction reads render-side state, so it must happen on the render thread.
        RenderSystem.assertOnRenderThread();
        return new Snapshot();
    }

    /**
     * Optional terrain warming hook, invoked when Sodium is present on the mesh shader backend.
     */
    @FunctionalInterface
    public interface TerrainHook {
        void warm(VkNativeOitPass pass, @Nullable OitInsertMode insert);
    }

    /**
     * Every field is captured once at construction, so one warm pass sees consistent settings even
     * if the configuration changes meanwhile.
     */
    static final class Snapshot {
        private final VkPrograms programs = VkPrograms.get();
        private final List<Material> materials = ShaderWarmup.nativeWarmMaterials();
        private final List<InstanceType<?>> types = ShaderWarmupRegistry.types();
        private final LightSmoothness smoothness = BackendConfig.INSTANCE.lightSmoothness();
        private final boolean mesh = Backends.VK_MESH_SHADER_ID
                .equals(Backend.REGISTRY.getIdOrThrow(BackendManager.currentBackend()));
        /**
         * Presence is detected with a resource lookup, which does not load the class.
         */
        private final boolean sodium = NativeVkEngineWarmup.class.getClassLoader()
                .getResource("net/caffeinemc/mods/sodium/client/SodiumClientMod.class") != null;

        void warm(VkNativeOitPass pass, @Nullable OitInsertMode insert) {
            for (int i = 0; i < pass.phaseCount(); i++) {
                VkNativeOitPass.Phase phase = pass.phase(i);
                VkGraphicsPipeline.Subpass compatibility = pass.engineCompatibility(i);
                switch (phase) {
                    // Main wavelet phases are warmed only without an insert mode, with
                    // non-additive materials and the folded flag set.
                    case DEPTH_MAIN, COEFFICIENT_MAIN, EVALUATE_MAIN -> {
                        if (insert == null) {
                            instances(compatibility, phase.mode(), null, false, true);
                        }
                    }
                    // Emission warms only additive materials, unfolded.
                    case EMISSION_MAIN -> instances(compatibility, OitMode.EVALUATE, null, true, false);
                    // A non-null insert disables the additive filter in instances, so every
                    // order-independent material is warmed here.
                    case INSERT_MAIN -> instances(compatibility, OitMode.EVALUATE, insert, false, false);
                    // Depth terrain is warmed whether or not an insert mode is given; the other
                    // wavelet terrain phases are not.
                    case DEPTH_TERRAIN -> terrain(compatibility, OitMode.DEPTH_RANGE, null);
                    case COEFFICIENT_TERRAIN, EVALUATE_TERRAIN -> {
                        if (insert == null) {
                            terrain(compatibility, phase.mode(), null);
                        }
                    }
                    case INSERT_TERRAIN -> terrain(compatibility, OitMode.EVALUATE, insert);
                }
            }
            if (sodium && mesh) {
                for (TerrainHook hook : NativeVkEngineWarmup.TERRAIN_HOOKS) {
                    hook.warm(pass, insert);
                }
            }
        }

        /**
         * Warms every order-independent material matching the pass, for both values of the boolean flag.
         */
        private void instances(VkGraphicsPipeline.Subpass compatibility, OitMode mode,
                               @Nullable OitInsertMode insert, boolean additive, boolean folded) {
            for (Material material : materials) {
                // Without an insert mode, a material's additive flag must match the phase. For
                // example, an additive material is skipped under DEPTH_MAIN but warmed under
                // EMISSION_MAIN.
                if (!OitTransparency.orderIndependent(material)
                        || insert == null && OitTransparency.additive(material) != additive) {
                    continue;
                }
                // On the mesh backend this warms materials × 2 × instance types pipelines;
                // otherwise it warms materials × 2.
                for (boolean textured : new boolean[]{false, true}) {
                    if (mesh) {
                        for (InstanceType<?> type : types) {
                            VkMeshPipeline pipeline = insert == null
                                    ? programs.meshVisual().oitPipeline(type, material, textured, mode,
                                    programs.depthFormat(), folded)
                                    : programs.meshVisual().mlabPipeline(type, material, textured,
                                    insert, programs.depthFormat());
                            // The handle for the compatibility subpass is requested and discarded.
                            pipeline.subpassHandle(compatibility);
                        }
                    } else {
                        VkGraphicsPipeline pipeline = insert == null
                                ? programs.uber().oitProducerPipeline(material, textured, smoothness, mode, folded)
                                : programs.uber().mlabProducerPipeline(insert, material, textured, smoothness);
                        pipeline.subpassHandle(compatibility);
                    }
                }
            }
        }

        private void terrain(VkGraphicsPipeline.Subpass compatibility, OitMode mode,
                             @Nullable OitInsertMode insert) {
            // This returns without Sodium, and on the mesh backend when GPU translucent terrain is
            // in use. Non-mesh backends still warm here in either terrain mode.
            if (!sodium || mesh && programs.usesGpuTranslucentTerrain()) {
                return;
            }
            // Two choices pick the pipeline: GPU or classic terrain programs, then producer or
            // MLAB. Producer pipelines always get true as their second argument.
            boolean gpu = programs.usesGpuTranslucentTerrain();
            VkTerrainPrograms terrain = programs.terrain();
            VkGraphicsPipeline pipeline = insert == null
                    ? gpu ? terrain.translucentProducerPipeline(mode, true)
                    : terrain.classicTranslucentProducerPipeline(mode, true)
                    : gpu ? terrain.translucentMlabPipeline(insert)
                    : terrain.classicTranslucentMlabPipeline(insert);
            pipeline.subpassHandle(compatibility);
        }
    }
}
