package dev.engine_room.flywheel.backend.compile;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.engine_room.flywheel.api.backend.Backend;
import dev.engine_room.flywheel.api.backend.BackendManager;
import dev.engine_room.flywheel.backend.Backends;
import dev.engine_room.flywheel.backend.OitConfig;
import dev.engine_room.flywheel.backend.vk.VkContext;
import dev.engine_room.flywheel.lib.util.ShadersModHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

/**
 * Declares and precompiles the selected native OIT producer variants. Declarations and the
 * {@link NativeOitPipelines#precompileSelected precompile} sweep run inside
 * {@link RenderPipelineCompiler#warm}'s epoch once loading completes and whenever the configuration changes.
 */
public final class NativeOitWarmup {
    private static final List<Runnable> OWNER_PREPARATIONS = new ArrayList<>();
    private static final List<Runnable> DECLARATIONS = new ArrayList<>();
    private static volatile boolean initialized;
    private static volatile boolean ready;
    private static boolean customCloudsSupported;
    private static boolean preparingOwners;

    private NativeOitWarmup() {
    }

    public static void registerDeclarations(Runnable declarations) {
        DECLARATIONS.add(declarations);
    }

    public static void registerOwnerPreparation(Runnable preparation) {
        OWNER_PREPARATIONS.add(preparation);
    }

    /**
     * Records whether custom clouds are supported.
     */
    public static void customCloudsSupported(boolean supported) {
        customCloudsSupported = supported;
    }

    static boolean supportsCustomClouds() {
        return customCloudsSupported;
    }

    public static boolean ready() {
        return ready;
    }

    /**
     * Marks the warmup as initialized but not ready until loading completes again.
     */
    public static void invalidate() {
        // Setting initialized makes later configure calls from other threads hop to the render
        // thread; clearing ready makes configurationChanged a no-op until loadingComplete.
        initialized = true;
        ready = false;
    }

    /**
     * Marks loading as complete and rebuilds the prewarm.
     */
    public static void loadingComplete() {
        // ready is set before the rebuild because configurationChanged returns early while ready
        // is false.
        ready = true;
        configurationChanged();
    }

    /**
     * Declares the selected OIT variants for the {@link RenderPipelineCompiler#warm} epoch. No-op when
     * native OIT is not enabled.
     */
    public static void declareSelected() {
        if (!enabled()) {
            return;
        }
        // The flag stays set while owner preparations run, so any configurationChanged they
        // trigger returns early instead of starting a nested warm from inside this sweep.
        preparingOwners = true;
        try {
            for (Runnable preparation : OWNER_PREPARATIONS) {
                preparation.run();
            }
        } finally {
            preparingOwners = false;
        }
        // Declarations run after every owner preparation has finished, so they can rely on the
        // prepared owners.
        for (Runnable declarations : DECLARATIONS) {
            declarations.run();
        }
        if (VkContext.isVulkanHost()) {
            NativeVkWarmup.precompileSelected(OitConfig.resolveInsertMode());
        } else {
            // Instancing gets a null insert mode, so only non-insert variants are precompiled for
            // it; indirect and mesh backends also get the resolved insert mode.
            NativeOitPipelines.precompileSelected(
                    BackendManager.currentBackend() == Backends.INSTANCING ? null : OitConfig.resolveInsertMode());
        }
    }

    /**
     * Routes configuration changes to the render thread once initialized, then rebuilds the prewarm.
     */
    public static void configure(Runnable changes) {
        // Before initialization the changes run on the calling thread; after it they are
        // rescheduled onto the render thread.
        if (initialized && !RenderSystem.isOnRenderThread()) {
            Minecraft.getInstance().schedule(() -> configure(changes));
            return;
        }
        changes.run();
        configurationChanged();
    }

    /**
     * Rebuilds the prewarm on the render thread after its target changed; skipped while owners are being
     * prepared.
     */
    public static void configurationChanged() {
        // Checked before the thread hop so nothing is scheduled while loading is still in
        // progress.
        if (!ready) {
            return;
        }
        if (!RenderSystem.isOnRenderThread()) {
            Minecraft.getInstance().schedule(NativeOitWarmup::configurationChanged);
            return;
        }
        if (preparingOwners) {
            return;
        }
        if (enabled()) {
            RenderPipelineCompiler.warm(NativeOitWarmup::declareSelected);
        }
    }

    private static boolean enabled() {
        return BackendManager.isBackendOn() && !ShadersModHelper.isShaderPackInUse()
                && Minecraft.getInstance().options.improvedTransparency().get()
                && supports(BackendManager.currentBackend());
    }

    /**
     * Whether the backend supports native OIT. Vulkan accepts the Vulkan indirect and mesh shader backends;
     * GL accepts instancing, indirect and the GL mesh shader backend.
     */
    public static boolean supports(Backend backend) {
        return VkContext.isVulkanHost()
                ? backend == Backends.VK_INDIRECT
                || Backends.VK_MESH_SHADER_ID.equals(Backend.REGISTRY.getIdOrThrow(backend))
                : backend == Backends.INSTANCING || backend == Backends.INDIRECT
                || Backends.GL_MESH_SHADER_ID.equals(Backend.REGISTRY.getIdOrThrow(backend));
    }
}
