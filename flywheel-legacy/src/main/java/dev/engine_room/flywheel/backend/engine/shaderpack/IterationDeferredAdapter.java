/*
 * Adapts a guest shader pack to the deferred order-independent-transparency replay for the
 * ITERATION profile. stage runs once per pack: it writes translucent program copies, compute
 * replay stages, extra colortex declarations and buffer properties into the caller's overlay map,
 * then returns a plan holding an immutable copy of that map. transform then patches each shader by
 * its program name and stage, and ends it with a marker function so a second call returns it
 * unchanged. validate checks the render targets' formats and sizes, and replayPlan hands the
 * targets and passes to IterationReplayResources.
 */
package dev.engine_room.flywheel.backend.engine.shaderpack;

import static org.lwjgl.opengl.GL11.GL_TEXTURE_HEIGHT;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_WIDTH;
import static org.lwjgl.opengl.GL20.GL_FRAGMENT_SHADER;
import static org.lwjgl.opengl.GL30.GL_RG16;
import static org.lwjgl.opengl.GL30.GL_RGBA16F;
import static org.lwjgl.opengl.GL43.GL_COMPUTE_SHADER;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.engine_room.flywheel.backend.engine.shaderpack.shader.GlslAst;
import dev.engine_room.flywheel.backend.engine.shaderpack.shader.GlslPreprocessor;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.lwjgl.opengl.GL45;

final class IterationDeferredAdapter implements DeferredOitAdapter {
    /**
     * Single shared instance; the private constructor prevents any other.
     */
    static final IterationDeferredAdapter INSTANCE = new IterationDeferredAdapter();
    /**
     * Name of an empty GLSL function that transform appends, so its presence in a parsed source
     * marks that source as already patched.
     */
    private static final String MARKER = "_flw_iterationPatched";

    private IterationDeferredAdapter() {
    }

    @Override
    public ContractPatches.Plan stage(GuestShaderPack pack, Map<String, String> overlay, JsonObject deferred) throws IOException {
        var result = new LinkedHashMap<String, String>();
        // For each directory that holds gbuffers_water, both its vertex and fragment halves are
        // copied as clrwl_gbuffers_translucent with PROGRAM_COLORWHEEL defined. If either half is
        // missing, staging fails.
        for (var dimension : GuestPackPatches.directories(overlay, "gbuffers_water")) {
            for (var extension : List.of(".vsh", ".fsh")) {
                var water = overlay.get(dimension + "gbuffers_water" + extension);
                if (water == null) throw new UnsupportedOperationException("Iteration water stage is absent");
                result.put(dimension + "clrwl_gbuffers_translucent" + extension, GuestPackPatches.define(water, "PROGRAM_COLORWHEEL"));
            }
            // Each pass name gets a compute stage loaded from a bundled resource. Because every
            // key writes a distinct path, the unspecified iteration order of Map.of does not
            // change the result. An existing pack stage at that path is never overwritten.
            for (var program : Map.of("deferred98", "iteration_opaque.comp", "composite1", "iteration_layer_sort.comp", "composite2", "iteration_layer_finish.comp").entrySet()) {
                var stage = dimension + program.getKey() + ".csh";
                if (overlay.containsKey(stage)) throw new UnsupportedOperationException("Iteration replay stage is occupied: " + stage);
                result.put(stage, DeferredReplayShaders.resource(program.getValue()));
            }
            var tail = new StringBuilder();
            // Each index adds three declarations to composite51.fsh; index 13, for example, makes
            // colortex13 RGBA16F, cleared every frame to vec4(0.0).
            for (var index : new int[]{13, 14, 18})
                tail.append("\nconst int colortex").append(index).append("Format=RGBA16F;\nconst bool colortex").append(index).append("Clear=true;\nconst vec4 colortex").append(index).append("ClearColor=vec4(0.0);\n");
            result.put(dimension + "composite51.fsh", overlay.get(dimension + "composite51.fsh") + tail);
        }
        // Each entry in the "programs" array becomes a target program in every directory that has
        // the vertex source, which defaults to clrwl_gbuffers. With nativeDraw, the fragment gets
        // CRANKSHAFT_NATIVE_ADDITIVE, and a _color twin, sharing the same vertex shader, also
        // defines CRANKSHAFT_NATIVE_COLOR.
        for (var element : deferred.getAsJsonArray("programs")) {
            var program = element.getAsJsonObject();
            var target = program.get("target").getAsString();
            var source = program.has("vertex") ? program.get("vertex").getAsString() : "clrwl_gbuffers";
            var direct = program.has("nativeDraw") && program.get("nativeDraw").getAsBoolean();
            var fragment = GuestPackPatches.resource(program.get("fragment").getAsString());
            for (var dimension : GuestPackPatches.directories(overlay, source)) {
                var vertex = overlay.get(dimension + source + ".vsh");
                result.put(dimension + target + ".vsh", vertex);
                result.put(dimension + target + ".fsh", direct
                        ? GuestPackPatches.define(fragment, "CRANKSHAFT_NATIVE_ADDITIVE") : fragment);
                if (direct) {
                    result.put(dimension + target + "_color.vsh", vertex);
                    result.put(dimension + target + "_color.fsh", GuestPackPatches.define(
                            GuestPackPatches.define(fragment, "CRANKSHAFT_NATIVE_ADDITIVE"), "CRANKSHAFT_NATIVE_COLOR"));
                }
            }
        }
        // Appends to the pack's own properties, enabling the optional SSBO feature and declaring
        // buffer objects 1 to 6, the same indices that captureBindings reports.
        result.put("shaders.properties", overlay.getOrDefault("shaders.properties", "")
                + "\niris.features.optional=SSBO\n"
                + "bufferObject.1=4 true 1.0 1.0\n"
                + "bufferObject.2=2097152\n"
                + "bufferObject.3=16\n"
                + "bufferObject.4=4 true 0.25 0.25\n"
                + "bufferObject.5=32 true 1.0 1.0\n"
                + "bufferObject.6=4 true 1.0 1.0\n");
        result.put("colorwheel.properties", overlay.getOrDefault("colorwheel.properties", "") + "\n"
                + deferred.get("properties").getAsString());
        // The caller's overlay is changed in place, and staged entries replace any pack entries at
        // the same paths.
        overlay.putAll(result);
        return new ContractPatches.Plan(Map.copyOf(overlay), pack.prefix(), true, DeferredOitProfile.ITERATION.name());
    }

    @Override
    public String transform(String name, String source, int stage) {
        // Sources already carrying the marker function have been patched before.
        if (GlslAst.parse(source).has(MARKER)) return source;
        // Preprocessing runs only after the marker check, so a source that is already patched is
        // returned exactly as given.
        source = GlslPreprocessor.preprocess(source);
        if (name.startsWith("shadow") || name.startsWith("clrwl_shadow")) source = IterationDeferredPatch.shadow(source);
        if (stage == GL_FRAGMENT_SHADER) {
            // The additive and unlit translucent variants are excluded here because they go
            // through captureLight below. The flag is true only for the translucent program.
            if (name.startsWith("clrwl_gbuffers") && !name.equals("clrwl_gbuffers_additive") && !name.equals("clrwl_gbuffers_unlit_translucent"))
                source = IterationDeferredPatch.contract(source, name.equals("clrwl_gbuffers_translucent"));
            if (name.equals("gbuffers_water") || name.equals("clrwl_gbuffers_translucent")) source = IterationDeferredPatch.captureMaterial(source);
            if (name.equals("clrwl_gbuffers_unlit_translucent")) source = IterationDeferredPatch.captureLight(source, false, false);
            if (name.equals("clrwl_gbuffers_additive")) source = IterationDeferredPatch.captureLight(source, true, false);
            // A prefix match, so names that add a suffix such as _color are captured the same way.
            if (name.startsWith("crankshaft_gbuffers_additive")) source = IterationDeferredPatch.captureLight(source, true, true);
            if (name.equals("composite50") || name.equals("composite51")) source = IterationDeferredPatch.resolve(source, name.equals("composite50"));
        }
        if (stage == GL_FRAGMENT_SHADER || stage == GL_COMPUTE_SHADER) {
            // Drops one trailing underscore and lowercase letter, so composite30_b counts as pass
            // 30 and gets guard(source, false, ...). Passes from 5 to 25 get the early form.
            // composite51 and passes below 5 are left unguarded.
            var family = name.replaceFirst("_[a-z]$", "");
            if (family.matches("composite[0-9]+")) {
                var pass = Integer.parseInt(family.substring("composite".length()));
                if (pass >= 5 && pass <= 50) source = IterationDeferredPatch.guard(source, pass <= 25, stage == GL_COMPUTE_SHADER);
            }
        }
        // Added last so that every patched output carries the marker that the first check looks
        // for.
        return source + "\nvoid " + MARKER + "(){}\n";
    }

    @Override
    public void validate(DeferredReplayTargets targets) {
        // colortex9 to 11 must stay RGBA16F and colortex12 must stay RG16. Each listed target's
        // level-0 size must then equal the replay width and height.
        for (var index : new int[]{9, 10, 11}) require(targets, index, GL_RGBA16F);
        require(targets, 12, GL_RG16);
        for (var index : new int[]{0, 1, 2, 3, 4, 5, 6, 9, 10, 11, 12}) {
            var texture = targets.get(index).main();
            if (GL45.glGetTextureLevelParameteri(texture, 0, GL_TEXTURE_WIDTH) != targets.width()
                    || GL45.glGetTextureLevelParameteri(texture, 0, GL_TEXTURE_HEIGHT) != targets.height())
                throw new UnsupportedOperationException("Iteration replay requires native-resolution targets: colortex" + index);
        }
        // Each named image is requested here, and the result is discarded.
        for (var name : List.of("depthtexS", "waterDepth2D", "prevDepth2D")) targets.image(name);
    }

    /**
     * Fails with the colortex index when the target's format differs from the one expected.
     */
    private static void require(DeferredReplayTargets targets, int index, int format) {
        if (targets.get(index).format() != format)
            throw new UnsupportedOperationException("Iteration colortex" + index + " format changed");
    }

    @Override
    public boolean capturesLights() {
        // Always true, matching the captureLight patches that transform applies to the
        // light-emitting translucent programs.
        return true;
    }

    @Override
    public String clearShader() {
        return "iteration_layer_clear.comp";
    }

    @Override
    public int[] captureBindings() {
        // The same buffer indices that stage declares in shaders.properties.
        return new int[]{1, 2, 3, 4, 5, 6};
    }

    @Override
    public DeferredReplayPlan replayPlan(DeferredReplayTargets targets, List<DeferredReplayPass> passes) {
        return IterationReplayResources.plan(targets, passes);
    }
}
