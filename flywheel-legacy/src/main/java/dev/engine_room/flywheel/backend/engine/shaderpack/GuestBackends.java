/*
 * Registers five Flywheel backends, and each one pairs an EngineImpl with a guest, native or
 * indirect draw manager under a priority and a support predicate. The predicates read the static
 * switches and host checks each time they are evaluated, so disable, disableIndirect and rearm
 * change later selection without re-registering. Indirect variants rank 500 above their 490
 * instancing fallbacks, and the native backend sits at 100. init has an empty body, but calling it
 * initializes the class, which runs these registrations.
 */
package dev.engine_room.flywheel.backend.engine.shaderpack;

import dev.engine_room.flywheel.api.backend.Backend;
import dev.engine_room.flywheel.backend.compile.IndirectPrograms;
import dev.engine_room.flywheel.backend.engine.EngineImpl;
import dev.engine_room.flywheel.backend.gl.GlCompat;
import dev.engine_room.flywheel.lib.backend.SimpleBackend;

import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.client.FMLClientHandler;
import net.minecraftforge.fml.common.Loader;

public final class GuestBackends {
    private GuestBackends() {
    }

    /**
     * Global switches consulted by every supported() check. disable() turns off every backend;
     * disableIndirect() turns off only the indirect ones. rearm() restores both switches.
     */
    private static boolean available = true;
    private static boolean indirectAvailable = true;

    /**
     * Requires ausm, indirect GL support, every indirect program loaded, an active guest render
     * pass and SSBO support from GuestSsbos.
     */
    public static final Backend AUSM_INDIRECT = SimpleBackend.builder()
            .engineFactory(level -> new EngineImpl(level, new GuestIndirectDrawManager(), 256))
            .priority(500)
            .supported(() -> available && indirectAvailable && Loader.isModLoaded("ausm")
                    && GlCompat.SUPPORTS_INDIRECT && IndirectPrograms.allLoaded()
                    && GuestRenderPass.active() && GuestSsbos.supported())
            .register(new ResourceLocation("flywheel", "ausm_indirect"));

    /**
     * Ignores indirectAvailable, so it stays selectable after disableIndirect(). It still requires
     * GlCompat.SUPPORTS_INDIRECT.
     */
    public static final Backend AUSM_INSTANCING = SimpleBackend.builder()
            .engineFactory(level -> new EngineImpl(level, new GuestInstancedDrawManager(), 256))
            .priority(490)
            .supported(() -> available && Loader.isModLoaded("ausm")
                    && GlCompat.SUPPORTS_INDIRECT && GuestRenderPass.active())
            .register(new ResourceLocation("flywheel", "ausm_instancing"));

    /**
     * Unlike the ausm variant, this does not consult GuestRenderPass or GuestSsbos.
     */
    public static final Backend OPTIFINE_INDIRECT = SimpleBackend.builder()
            .engineFactory(level -> new EngineImpl(level, new GuestIndirectDrawManager(), 256))
            .priority(500)
            .supported(() -> available && indirectAvailable && optifineActive()
                    && GlCompat.SUPPORTS_INDIRECT && IndirectPrograms.allLoaded())
            .register(new ResourceLocation("flywheel", "optifine_indirect"));

    public static final Backend OPTIFINE_INSTANCING = SimpleBackend.builder()
            .engineFactory(level -> new EngineImpl(level, new GuestInstancedDrawManager(), 256))
            .priority(490)
            .supported(() -> available && optifineActive() && GlCompat.SUPPORTS_INDIRECT)
            .register(new ResourceLocation("flywheel", "optifine_instancing"));

    /**
     * Without a shader pack: CrankShaft's own programs, and its own OIT pass, into which native
     * terrain is replayed. Ranks below every guest backend.
     */
    public static final Backend NATIVE_INSTANCING = SimpleBackend.builder()
            .engineFactory(level -> new EngineImpl(level, new NativeInstancedDrawManager(), 256))
            .priority(100)
            .supported(() -> available && !GuestRenderPass.active() && GuestOitTargets.SUPPORTED)
            .register(new ResourceLocation("flywheel", "instancing"));

    /**
     * Returns false whenever ausm is loaded, so the ausm and OptiFine host checks can never both
     * pass.
     */
    private static boolean optifineActive() {
        return !Loader.isModLoaded("ausm")
                && FMLClientHandler.instance().hasOptifine()
                && OptifineHost.active();
    }

    public static void init() {
    }

    public static void disable() {
        available = false;
    }

    public static void disableIndirect() {
        indirectAvailable = false;
    }

    /**
     * Restores both switches together. A backend still fails if its other conditions are unmet.
     */
    public static void rearm() {
        available = true;
        indirectAvailable = true;
    }
}
