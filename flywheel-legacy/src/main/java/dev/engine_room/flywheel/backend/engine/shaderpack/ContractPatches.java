/*
 * Builds the resource plan that AusmShaderPack overlays on a guest pack. prepare snapshots the
 * pack's files, then either applies a bundled selection or, when none is chosen, asks
 * DeferredOitProfile for a replay profile. A selection applies unified diffs, generates wrapper
 * and contract programs and appends property lines. It is all or nothing: an
 * UnsupportedOperationException at any step discards every edit and returns the unmodified
 * snapshot. Later steps read through the resources map first, so each step sees what earlier steps
 * produced.
 */
package dev.engine_room.flywheel.backend.engine.shaderpack;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.engine_room.flywheel.backend.FlwBackend;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/** Prepares and selects a pack-owned Flywheel contract. */
public final class ContractPatches {
    private ContractPatches() {
    }

    static Plan prepare(GuestShaderPack pack) throws IOException {
        Map<String, String> originals = GuestPackPatches.snapshot(pack);
        JsonObject selection = GuestPackPatches.select(pack);
        if (selection == null) {
            var properties = new Properties();
            var propertiesText = pack.read("colorwheel.properties");
            if (propertiesText != null) properties.load(new StringReader(propertiesText));
            // Without a selection, the OIT candidate needs the oit property to be true or missing,
            // and a clrwl_gbuffers_translucent.fsh at the root or in any directory.
            boolean sdiCandidate = Boolean.parseBoolean(properties.getProperty("oit", "true"))
                    && pack.paths().stream().anyMatch(path -> path.equals("clrwl_gbuffers_translucent.fsh")
                    || path.endsWith("/clrwl_gbuffers_translucent.fsh"));
            var oitProfile = DeferredOitProfile.select(pack, sdiCandidate);
            // Without a profile the plan carries the untouched snapshot with emissive light off.
            if (oitProfile == null) return new Plan(Map.copyOf(originals), pack.prefix(), false);
            return DeferredReplayCompilation.stage(pack, originals, oitProfile);
        }

        var resources = new LinkedHashMap<String, String>();
        // paths is a copy of the pack's own listing and is not updated as resources are generated,
        // so directory lookups find only files the pack ships.
        var paths = new HashSet<>(pack.paths());
        try {
            for (JsonElement fileElement : selection.getAsJsonArray("files")) {
                JsonObject file = fileElement.getAsJsonObject();
                // An unknown target name throws IllegalStateException, which the catch below does
                // not handle, so it propagates out of prepare.
                Target target = target(file.get("target").getAsString());
                List<String> directories = directories(paths, target.base);
                // A files entry whose base program appears in no directory is skipped without
                // applying its patch.
                if (directories.isEmpty()) continue;
                applyDiff(pack, resources, file.get("patch").getAsString());
                for (String directory : directories) {
                    // A directory that already ships the target program keeps it. Otherwise the
                    // native wrapper's vertex and fragment sources, patched if the diff touched
                    // them, are copied under the target's name with its macro defined.
                    if (paths.contains(directory + target.program + ".fsh")) continue;
                    for (String extension : List.of(".vsh", ".fsh")) {
                        String source = read(pack, resources, directory + target.nativeProgram + extension);
                        if (source == null) {
                            throw new UnsupportedOperationException("Missing native wrapper " + directory + target.nativeProgram);
                        }
                        resources.put(directory + target.program + extension, define(source, target.define));
                    }
                }
            }
            if (selection.has("patches")) {
                for (JsonElement element : selection.getAsJsonArray("patches")) {
                    applyDiff(pack, resources, element.getAsString());
                }
            }

            var nativeExtension = new StringBuilder();
            for (JsonElement programElement : selection.getAsJsonArray("programs")) {
                JsonObject program = programElement.getAsJsonObject();
                String target = program.get("target").getAsString();
                // vertex defaults to clrwl_gbuffers; it names both the source copied as the
                // target's vertex shader and the file whose directories are searched. The fragment
                // text comes from the bundled resources.
                String vertex = program.has("vertex") ? program.get("vertex").getAsString() : "clrwl_gbuffers";
                String fragment = GuestPackPatches.resource(program.get("fragment").getAsString());
                boolean nativeAdditive = program.has("nativeDraw") && program.get("nativeDraw").getAsBoolean();

                List<String> directories = directories(paths, vertex);
                for (String prefix : directories) {
                    String source = read(pack, resources, prefix + vertex + ".vsh");
                    if (source == null) throw new UnsupportedOperationException("Missing patch vertex " + prefix + vertex);
                    resources.put(prefix + target + ".vsh", source);
                    // With nativeDraw the fragment gets CRANKSHAFT_NATIVE_ADDITIVE and also
                    // replaces the vertex program's own fragment shader.
                    resources.put(prefix + target + ".fsh", nativeAdditive ? define(fragment, "CRANKSHAFT_NATIVE_ADDITIVE") : fragment);
                    if (nativeAdditive) resources.put(prefix + vertex + ".fsh", define(fragment, "CRANKSHAFT_NATIVE_ADDITIVE"));
                }
                if (nativeAdditive && !directories.isEmpty()) {
                    // For vertex clrwl_gbuffers this appends blend.clrwl_gbuffers=ONE ONE ZERO ONE
                    // and alphaTest.clrwl_gbuffers=off, each on its own line.
                    nativeExtension.append("\nblend.").append(vertex).append("=ONE ONE ZERO ONE\nalphaTest.").append(vertex).append("=off\n");
                }
            }

            // The selection's properties are appended after a newline to the pack's
            // colorwheel.properties, or to empty text when the pack has none. shaders.properties
            // changes only when a native program added lines.
            resources.put("colorwheel.properties", orEmpty(pack.read("colorwheel.properties")) + "\n" + selection.get("properties").getAsString());
            if (!nativeExtension.isEmpty()) resources.put("shaders.properties", orEmpty(pack.read("shaders.properties")) + nativeExtension);
            FlwBackend.LOGGER.info("Colorwheel context-checked patch applied: {} ({} sources)",
                    selection.get("name").getAsString(), resources.size());
            // Generated and patched text replaces snapshot entries with the same path, and the
            // plan holds an immutable copy.
            originals.putAll(resources);
            return new Plan(Map.copyOf(originals), pack.prefix(), selection.has("emissiveLight") && selection.get("emissiveLight").getAsBoolean());
        } catch (UnsupportedOperationException e) {
            // Rejection keeps the original snapshot, so the pack loads unpatched.
            FlwBackend.LOGGER.warn("Colorwheel patch {} rejected as a whole: {}", selection.get("name").getAsString(), e.getMessage());
            return new Plan(Map.copyOf(originals), pack.prefix(), false);
        }
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * replayProfile is null for plans built here through the three-argument constructor.
     */
    public record Plan(Map<String, String> resources, String prefix, boolean emissiveLight, String replayProfile) {
        public Plan(Map<String, String> resources, String prefix, boolean emissiveLight) {
            this(resources, prefix, emissiveLight, null);
        }
    }

    private record Target(String program, String nativeProgram, String base, String define) {
    }

    /**
     * Only two wrapper targets are known, each tied to its native gbuffers program, the
     * clrwl_gbuffers base and a macro.
     */
    private static Target target(String program) {
        return switch (program) {
            case "clrwl_gbuffers_entities" ->
                    new Target(program, "gbuffers_entities", "clrwl_gbuffers", "CRANKSHAFT_CLRWL_ENTITIES");
            case "clrwl_gbuffers_block" ->
                    new Target(program, "gbuffers_block", "clrwl_gbuffers", "CRANKSHAFT_CLRWL_BLOCK");
            default -> throw new IllegalStateException("Unsupported bundled Colorwheel target " + program);
        };
    }

    /**
     * Returns, sorted, the directory prefix with trailing slash of each file named exactly
     * program.fsh; for example clrwl_gbuffers.fsh and world0/clrwl_gbuffers.fsh give the empty
     * prefix and then world0/.
     */
    private static List<String> directories(Set<String> paths, String program) {
        String suffix = program + ".fsh";
        return paths.stream().filter(path -> path.substring(path.lastIndexOf('/') + 1).equals(suffix))
                .map(path -> path.substring(0, path.length() - suffix.length())).sorted().toList();
    }

    /**
     * containsKey is used instead of a null check, so a generated entry always shadows the pack's
     * file.
     */
    private static String read(GuestShaderPack pack, Map<String, String> resources, String path) throws IOException {
        return resources.containsKey(path) ? resources.get(path) : pack.read(path);
    }

    /**
     * Each edit applies to the current text of its file, so a second diff on the same path builds
     * on the first. A missing file or a context that no longer matches throws
     * UnsupportedOperationException, which rejects the whole selection.
     */
    private static void applyDiff(GuestShaderPack pack, Map<String, String> resources, String patchName) throws IOException {
        var patch = UnifiedPatch.parse(GuestPackPatches.resource(patchName));
        for (var edit : patch.files()) {
            var original = read(pack, resources, edit.path());
            var patched = original == null ? null : edit.apply(original);
            if (patched == null) throw new UnsupportedOperationException("Context changed for " + patchName + ": " + edit.path());
            resources.put(edit.path(), patched);
        }
    }

    /**
     * Inserts the macro right after the #version line when the source begins with one, otherwise
     * at the top; for example #version 330 followed by main becomes #version 330, then #define M,
     * then main.
     */
    private static String define(String source, String macro) {
        int insertion = source.startsWith("#version") ? source.indexOf('\n') + 1 : 0;
        return source.substring(0, insertion) + "#define " + macro + "\n" + source.substring(insertion);
    }
}
