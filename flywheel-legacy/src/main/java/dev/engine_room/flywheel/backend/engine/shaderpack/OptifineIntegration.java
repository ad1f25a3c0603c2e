/*
 * Static hooks that tie OptiFine's shader lifecycle to the deferred replay path. patch wraps the
 * pack being loaded. capture records each native program's compiled GLSL by stage, and sources
 * returns it later, following the program's backup chain when its own entry is incomplete. The
 * reload hooks close the replay state and clear the captured sources in one place, and
 * programsInvalidated rebuilds the pack's plan before doing the same.
 */
package dev.engine_room.flywheel.backend.engine.shaderpack;

import dev.engine_room.flywheel.impl.BackendManagerImpl;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.optifine.shaders.IShaderPack;
import net.optifine.shaders.Program;
import net.optifine.shaders.Shaders;
import net.optifine.shaders.uniform.CustomUniforms;
import net.optifine.shaders.uniform.ShaderUniforms;

import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL32;

/**
 * Narrow OptiFine adapter boundary.
 */
public final class OptifineIntegration {
    /**
     * Keyed by object identity, so a recreated Program starts with no sources. Slot 0 holds
     * vertex, 1 fragment and 2 geometry source, and a slot stays null until a shader of that stage
     * is captured.
     */
    private static final Map<Program, String[]> SOURCES = new IdentityHashMap<>();
    public static boolean uploadingGuest;

    private OptifineIntegration() {
    }

    /**
     * Resets OptiFine's built-in uniforms, and its custom uniforms when present, and points both
     * at the program that Shaders.activeProgramID names at the time of the call.
     */
    static void newGuestProgram() {
        ShaderUniforms uniforms = Shaders.shaderUniforms;
        uniforms.reset();
        uniforms.setProgram(Shaders.activeProgramID);
        CustomUniforms customUniforms = Shaders.customUniforms;
        if (customUniforms != null) {
            customUniforms.reset();
            customUniforms.setProgram(Shaders.activeProgramID);
        }
    }

    public static IShaderPack patch(IShaderPack delegate) {
        return OptifineShaderPack.wrap(delegate);
    }

    public static DeferredReplayCompilation.Scope enterCompilation(Program program) {
        IShaderPack pack = Shaders.getShaderPack();
        // Only a pack wrapped by patch carries a plan; with any other pack the compilation scope
        // gets a null plan.
        ContractPatches.Plan plan = pack instanceof OptifineShaderPack patched ? patched.plan() : null;
        return DeferredReplayCompilation.enter(plan, program.getName());
    }

    public static void reloadStarted() {
        OptifineReplayBridge.close();
        OptifineHost.invalidate();
        SOURCES.clear();
        GuestBackends.rearm();
    }

    public static void reloadFinished() {
        Minecraft minecraft = Minecraft.func_71410_x();
        if (minecraft.field_71441_e != null) {
            BackendManagerImpl.onReloadLevelRenderer(minecraft.field_71441_e);
        }
    }

    public static int capturedPrograms() {
        return SOURCES.size();
    }

    public static void aliasesReloaded() {
        OptifineHost.aliasesReloaded();
    }

    public static void programsInvalidated() {
        if (Shaders.getShaderPack() instanceof OptifineShaderPack pack) {
            pack.restage();
        }
        reloadStarted();
    }

    public static void capture(Program program, int handle) {
        if (handle == 0) {
            return;
        }
        int stage = switch (GL20.glGetShaderi(handle, GL20.GL_SHADER_TYPE)) {
            case GL20.GL_VERTEX_SHADER -> 0;
            case GL20.GL_FRAGMENT_SHADER -> 1;
            case GL32.GL_GEOMETRY_SHADER -> 2;
            // An unknown shader type aborts the capture instead of writing to a wrong slot.
            default -> throw new UnsupportedOperationException("Unsupported OptiFine shader stage");
        };
        SOURCES.computeIfAbsent(program, value -> new String[3])[stage] = GL20.glGetShaderSource(handle);
    }

    static String[] sources(Program program) {
        // Returns the first link in the chain that has both vertex and fragment source; geometry
        // may stay null. The loop also stops when a program is its own backup, so that chain ends
        // instead of looping.
        for (Program candidate = program; candidate != null; candidate = candidate.getProgramBackup()) {
            String[] sources = SOURCES.get(candidate);
            if (sources != null && sources[0] != null && sources[1] != null) {
                return sources;
            }
            if (candidate.getProgramBackup() == candidate) {
                break;
            }
        }
        throw new IllegalStateException("OptiFine native shader sources were not captured for " + program.getName());
    }
}
