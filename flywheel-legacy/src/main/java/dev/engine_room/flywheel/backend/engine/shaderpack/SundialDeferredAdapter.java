/*
 * Adapts a guest shader pack whose programs follow a fixed Sundial layout so its deferred targets
 * can be captured and replayed. stage reads a JSON recipe, builds new wrapper and program sources
 * plus property additions in a change map, merges that map into the caller's originals and returns
 * a plan over a snapshot of the result. transform later rewrites fragment shaders by program name
 * through SundialDeferredPatch. validate checks the target formats that replayPlan's resources
 * depend on.
 */
package dev.engine_room.flywheel.backend.engine.shaderpack;

import static org.lwjgl.opengl.GL11.GL_RGBA16;
import static org.lwjgl.opengl.GL11.GL_RGBA8;
import static org.lwjgl.opengl.GL20.GL_FRAGMENT_SHADER;
import static org.lwjgl.opengl.GL30.GL_RGBA16F;
import static org.lwjgl.opengl.GL31.GL_RGBA16_SNORM;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

final class SundialDeferredAdapter implements DeferredOitAdapter {
    static final SundialDeferredAdapter INSTANCE = new SundialDeferredAdapter();
    /**
     * Captures the quoted path of each #include at the start of a line; (?m) makes ^ match after
     * every newline, and \h allows spaces or tabs around the hash.
     */
    private static final Pattern INCLUDE = Pattern.compile("(?m)^\\h*#\\h*include\\h+\"([^\"]+)\"");

    private SundialDeferredAdapter() {}

    /**
     * Passes two colortex pairs to GuestPackPatches.define and rewrites RENDERTARGETS directives,
     * so output aimed at 15 and 14 goes to 10 and 9 instead; the replace is a plain substring
     * match, so "RENDERTARGETS: 15,3" also becomes "RENDERTARGETS: 10,3".
     */
    private static String lightTargets(String source) {
        return GuestPackPatches.define(
                        GuestPackPatches.define(source, "colortex15 colortex10"),
                        "colortex14 colortex9"
                )
                .replace("RENDERTARGETS: 15", "RENDERTARGETS: 10")
                .replace("RENDERTARGETS: 14", "RENDERTARGETS: 9");
    }

    /**
     * Staged changes take priority over originals, so a wrapper or program built earlier in stage
     * can be the source of a later one; a path found in neither map aborts staging.
     */
    private static String read(Map<String, String> originals, Map<String, String> changes, String path) {
        var source = changes.containsKey(path) ? changes.get(path) : originals.get(path);
        if (source == null) throw new UnsupportedOperationException("Sundial wrapper source is absent: " + path);
        return source;
    }

    private static void requireInclude(String source, String expected) {
        var includes = INCLUDE.matcher(source).results().map(result -> result.group(1)).toList();
        // The include list must equal exactly the one expected path, so a source with no include,
        // an extra include or a different one is rejected.
        if (!includes.equals(List.of(expected))) {
            throw new UnsupportedOperationException("Sundial wrapper includes changed: " + expected);
        }
    }

    private static void require(DeferredReplayTargets targets, int index, int format) {
        if (targets.get(index).format() != format) {
            throw new UnsupportedOperationException("Sundial colortex" + index + " format changed");
        }
    }

    @Override
    public ContractPatches.Plan stage(
            GuestShaderPack pack,
            Map<String, String> originals,
            JsonObject recipe
    ) throws IOException {
        // Insertion-ordered, and kept apart from originals until the end so that read can see
        // earlier outputs while originals stays unchanged during the loops.
        var changes = new LinkedHashMap<String, String>();
        for (var value : recipe.getAsJsonArray("wrappers")) {
            var wrapper = value.getAsJsonObject();
            var target = wrapper.get("target").getAsString();
            // Any target starting with clrwl_shadow is built from the shadow contract; every other
            // target is built from clrwl_gbuffers.
            var shadow = target.startsWith("clrwl_shadow");
            var base = shadow ? "clrwl_shadow" : "clrwl_gbuffers";
            for (var directory : GuestPackPatches.directories(originals, base)) {
                // Shadow wrappers prefer shadow_water when that directory has its .fsh, otherwise
                // they fall back to shadow.
                var nativeName = shadow
                        ? originals.containsKey(directory + "shadow_water.fsh") ? "shadow_water" : "shadow"
                        : "gbuffers_water";
                // Directories lacking either half of the native program are skipped rather than
                // failing.
                if (!originals.containsKey(directory + nativeName + ".vsh")
                        || !originals.containsKey(directory + nativeName + ".fsh")) continue;
                for (var extension : List.of(".vsh", ".fsh")) {
                    var contract = read(originals, changes, directory + base + extension);
                    var nativeSource = read(originals, changes, directory + nativeName + extension);
                    var vertex = extension.equals(".vsh");
                    requireInclude(contract, wrapper.get(vertex ? "vertexContract" : "fragmentContract").getAsString());
                    requireInclude(nativeSource, wrapper.get(vertex ? "vertexNative" : "fragmentNative").getAsString());
                    // The chosen source gets an empty function named by the recipe's marker,
                    // giving the output a distinct symbol.
                    var selected = wrapper.get("useContract").getAsBoolean() ? contract : nativeSource;
                    changes.put(directory + target + extension, selected
                            + "\nvoid " + wrapper.get("marker").getAsString() + "(){}\n");
                }
            }
        }
        var nativeProperties = new StringBuilder();
        for (var value : recipe.getAsJsonArray("programs")) {
            var program = value.getAsJsonObject();
            var target = program.get("target").getAsString();
            // With no vertex given, the program reuses the clrwl_gbuffers vertex shader.
            var vertex = program.has("vertex") ? program.get("vertex").getAsString() : "clrwl_gbuffers";
            var nativeDraw = program.has("nativeDraw") && program.get("nativeDraw").getAsBoolean();
            var fragment = lightTargets(GuestPackPatches.resource(program.get("fragment").getAsString()));
            // Declares the remapped light targets 9 and 10 as RGBA16F, cleared to zero each frame,
            // matching what validate later requires.
            for (var lightIndex : new int[]{9, 10}) {
                fragment += "\nconst int colortex" + lightIndex + "Format=RGBA16F;"
                        + "\nconst bool colortex" + lightIndex + "Clear=true;"
                        + "\nconst vec4 colortex" + lightIndex + "ClearColor=vec4(0.0);\n";
            }
            for (var directory : GuestPackPatches.directories(originals, vertex)) {
                var source = read(originals, changes, directory + vertex + ".vsh");
                changes.put(directory + target + ".vsh", source);
                changes.put(directory + target + ".fsh", nativeDraw
                        ? GuestPackPatches.define(fragment, "CRANKSHAFT_NATIVE_ADDITIVE")
                        : fragment);
                // Native additive drawing also replaces the vertex program's own fragment, adds a
                // _color variant with a second define, and sets that program to additive blending
                // (ONE ONE for color, ZERO ONE for alpha) with alpha testing off.
                if (nativeDraw) {
                    changes.put(directory + vertex + ".fsh", GuestPackPatches.define(
                            fragment, "CRANKSHAFT_NATIVE_ADDITIVE"));
                    changes.put(directory + target + "_color.vsh", source);
                    changes.put(directory + target + "_color.fsh", GuestPackPatches.define(
                            GuestPackPatches.define(fragment, "CRANKSHAFT_NATIVE_ADDITIVE"),
                            "CRANKSHAFT_NATIVE_COLOR"));
                    nativeProperties.append("\nblend.").append(vertex).append("=ONE ONE ZERO ONE")
                            .append("\nalphaTest.").append(vertex).append("=off\n");
                }
            }
        }
        // Properties are appended to whatever the pack had, or to an empty string when it has
        // none, so pack settings come first.
        changes.put("shaders.properties", originals.getOrDefault("shaders.properties", "")
                + nativeProperties + """

                        iris.features.optional=SSBO
                        uniform.vec2.screenSize=vec2(viewWidth,viewHeight)
                        bufferObject.0=4 true 1.0 1.0
                        bufferObject.1=2097152
                        bufferObject.2=16
                        bufferObject.5=4 true 1.0 1.0
                        """);
        changes.put("colorwheel.properties", originals.getOrDefault("colorwheel.properties", "")
                + "\n" + recipe.get("properties").getAsString());
        // Mutates the caller's map; the plan receives an immutable copy taken after the merge.
        originals.putAll(changes);
        return new ContractPatches.Plan(
                Map.copyOf(originals),
                pack.prefix(),
                recipe.has("emissiveLight") && recipe.get("emissiveLight").getAsBoolean(),
                DeferredOitProfile.SUNDIAL.name()
        );
    }

    @Override
    public String transform(String name, String source, int type) {
        // Only fragment shaders are rewritten; other stages pass through untouched.
        if (type != GL_FRAGMENT_SHADER) return source;
        // Runs before the switch, so clrwl_gbuffers_translucent receives opaqueContract and then
        // capture.
        if (name.startsWith("clrwl_gbuffers")) source = SundialDeferredPatch.opaqueContract(source);
        return switch (name) {
            case "gbuffers_water", "clrwl_gbuffers_translucent" ->
                    SundialDeferredPatch.capture(source);
            case "clrwl_gbuffers_unlit_translucent", "clrwl_gbuffers_additive" ->
                    SundialDeferredPatch.captureLight(source, false);
            case "gbuffers_beaconbeam" ->
                    SundialDeferredPatch.captureLight(source, true);
            case "composite" -> SundialDeferredPatch.composite(0, source);
            // For composite3 the last character gives '3' - '0' = 3; composite4, composite5 and
            // higher names match nothing and stay unchanged, while plain composite is handled
            // above as 0.
            default -> name.startsWith("crankshaft_gbuffers_additive")
                    ? SundialDeferredPatch.captureLight(source, true)
                    : name.matches("composite[1236]")
                    ? SundialDeferredPatch.composite(name.charAt(name.length() - 1) - '0', source)
                    : source;
        };
    }

    @Override
    public boolean capturesLights() {
        return true;
    }

    @Override
    public void validate(DeferredReplayTargets targets) {
        // Throws on the first target whose format differs, naming its colortex index.
        require(targets, 0, GL_RGBA8);
        require(targets, 1, GL_RGBA16_SNORM);
        require(targets, 2, GL_RGBA16);
        for (var index : new int[]{4, 5, 9, 10}) {
            require(targets, index, GL_RGBA16F);
        }
    }

    @Override
    public DeferredReplayPlan replayPlan(DeferredReplayTargets targets, List<DeferredReplayPass> passes) {
        return SundialReplayResources.plan(targets, passes);
    }
}
