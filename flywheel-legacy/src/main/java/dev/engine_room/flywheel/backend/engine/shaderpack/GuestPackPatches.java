/*
 * Recognizes known shader packs and collects their shader sources for patching. Bundled JSON
 * recipes are matched against a pack's files by select, and forwardOit then checks a matched
 * recipe's forwardOit guard by hashing the include closure of its named programs and paths against
 * listed fingerprints. snapshot and the fingerprint check share one include resolver that follows
 * #include lines recursively using normalized forward-slash paths. The remaining helpers locate
 * program directories, inject macros and load bundled patch text.
 */
package dev.engine_room.flywheel.backend.engine.shaderpack;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

final class GuestPackPatches {
    /**
     * Matches #include "path" at the start of any line, allowing spaces or tabs around the hash.
     */
    private static final Pattern INCLUDE = Pattern.compile("(?m)^\\h*#\\h*include\\h+\"([^\"]+)\"");
    /**
     * Recipes are parsed once when the class loads, so a malformed bundled recipe fails at that
     * point.
     */
    private static final List<JsonObject> RECIPES = List.of("complementary", "bsl")
            .stream()
            .map(name -> JsonParser.parseString(resource(name + ".json")).getAsJsonObject())
            .toList();

    private GuestPackPatches() {
    }

    /**
     * Returns each directory prefix holding program.fsh, keeping the trailing slash, so
     * world1/gbuffers.fsh gives world1/ and a root file gives the empty string.
     */
    static List<String> directories(Map<String, String> sources, String program) {
        String filename = program + ".fsh";
        return sources.keySet().stream()
                .filter(path -> path.equals(filename) || path.endsWith("/" + filename))
                .map(path -> path.substring(0, path.length() - filename.length()))
                .sorted()
                .toList();
    }

    /**
     * The define is inserted after a leading #version line because GLSL requires #version before
     * other directives.
     */
    static String define(String source, String name) {
        int first = source.startsWith("#version") ? source.indexOf('\n') + 1 : 0;
        return source.substring(0, first) + "#define " + name + "\n" + source.substring(first);
    }

    static String resource(String name) {
        try (var stream = GuestPackPatches.class.getResourceAsStream("/assets/flywheel/shaderpack/patches/" + name)) {
            return GuestShaderPack.normalize(new String(stream.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    static JsonObject select(GuestShaderPack pack) throws IOException {
        return select(pack, RECIPES);
    }

    /**
     * Every recipe is tested, so two matching recipes throw instead of the first winning; no match
     * returns null.
     */
    static JsonObject select(GuestShaderPack pack, List<JsonObject> recipes) throws IOException {
        JsonObject result = null;
        for (var recipe : recipes) {
            boolean matches = true;
            for (var match : recipe.getAsJsonArray("matches")) {
                var check = match.getAsJsonObject();
                String source = pack.read(check.get("path").getAsString());
                // A missing file fails the recipe at once, while failed contains or excludes
                // checks still let the remaining checks run.
                if (source == null) {
                    matches = false;
                    break;
                }
                for (var required : check.getAsJsonArray("contains")) {
                    if (!source.contains(required.getAsString())) {
                        matches = false;
                    }
                }
                if (check.has("excludes")) {
                    for (var excluded : check.getAsJsonArray("excludes")) {
                        if (source.contains(excluded.getAsString())) {
                            matches = false;
                        }
                    }
                }
            }
            if (matches) {
                if (result != null) {
                    throw new IllegalStateException("Ambiguous Colorwheel patch family");
                }
                result = recipe;
            }
        }
        return result;
    }

    /**
     * Includes are resolved as optional here, so a missing include is dropped from the map rather
     * than aborting the snapshot.
     */
    static Map<String, String> snapshot(GuestShaderPack pack) throws IOException {
        var sources = new HashSet<String>();
        for (String path : pack.paths()) {
            if (path.matches(".*\\.(?:glsl|vsh|fsh|gsh|tcs|tes|csh|vert|frag|comp|properties|inc|h)$")) {
                dependencies(pack, path, sources, false);
            }
        }
        var result = new HashMap<String, String>();
        for (String path : sources) {
            result.put(path, pack.read(path));
        }
        return result;
    }

    /**
     * Returns null when no recipe matches, the recipe has no forwardOit section, or the sources
     * fail the fingerprint guard.
     */
    static Forward forwardOit(GuestShaderPack pack) throws IOException {
        JsonObject recipe = select(pack);
        if (recipe == null || !recipe.has("forwardOit")) {
            return null;
        }
        JsonObject guard = recipe.getAsJsonObject("forwardOit");
        if (!accepts(pack, guard)) {
            return null;
        }
        var frontmost = new HashSet<Integer>();
        for (var buffer : guard.getAsJsonArray("frontmost")) {
            frontmost.add(buffer.getAsInt());
        }
        return new Forward(Set.copyOf(frontmost));
    }

    /**
     * Program names are matched on file names without their extension; a file starting with a dot
     * is never counted as a program.
     */
    static boolean accepts(GuestShaderPack pack, JsonObject guard) throws IOException {
        var programs = new HashSet<String>();
        for (var program : guard.getAsJsonArray("programs")) {
            programs.add(program.getAsString());
        }
        var sources = new HashSet<String>();
        for (String path : pack.paths()) {
            int slash = path.lastIndexOf('/');
            String filename = path.substring(slash + 1);
            int dot = filename.lastIndexOf('.');
            if (dot > 0 && programs.contains(filename.substring(0, dot))) {
                dependencies(pack, path, sources);
            }
        }
        for (var path : guard.getAsJsonArray("paths")) {
            dependencies(pack, path.getAsString(), sources);
        }
        // With no source to hash the pack can never match, so the result is false before any
        // digest is computed.
        if (sources.isEmpty()) {
            return false;
        }
        String fingerprint = fingerprint(pack, sources);
        for (var expected : guard.getAsJsonArray("fingerprints")) {
            if (expected.getAsString().equals(fingerprint)) {
                return true;
            }
        }
        return false;
    }

    private static void dependencies(GuestShaderPack pack, String path, Set<String> sources) throws IOException {
        dependencies(pack, path, sources, true);
    }

    /**
     * In required mode a missing file throws IOException; otherwise it is removed from the set
     * again and skipped.
     */
    private static void dependencies(GuestShaderPack pack, String path, Set<String> sources, boolean required)
            throws IOException {
        // Normalizing and forcing forward slashes gives one key per file however it was reached,
        // so a/../b.glsl and b.glsl are read and hashed once.
        path = Path.of(path).normalize().toString().replace('\\', '/');
        // An already collected path returns early, which also stops include cycles.
        if (!sources.add(path)) {
            return;
        }
        String source = pack.read(path);
        if (source == null) {
            if (required) {
                throw new IOException("Missing shader include: " + path);
            }
            sources.remove(path);
            return;
        }
        var includes = INCLUDE.matcher(source);
        while (includes.find()) {
            String include = includes.group(1);
            Path parent = Path.of(path).getParent();
            // A leading slash resolves from the pack root; other includes resolve against the
            // including file's directory.
            String dependency = include.startsWith("/") ? include.substring(1)
                    : parent == null ? include : parent.resolve(include).toString();
            dependencies(pack, dependency, sources, required);
        }
    }

    /**
     * Whitespace-insensitive SHA-256 over the sorted path names and their contents, returned as
     * lowercase hex.
     */
    private static String fingerprint(GuestShaderPack pack, Set<String> sources) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException error) {
            // Every Java platform is required to provide SHA-256, so this branch signals a broken
            // runtime.
            throw new AssertionError(error);
        }
        var paths = new ArrayList<>(sources);
        // Sorting makes the digest independent of set iteration order.
        paths.sort(String::compareTo);
        for (String path : paths) {
            digest.update(path.getBytes(StandardCharsets.UTF_8));
            // Zero bytes separate a path from its content and one file from the next.
            digest.update((byte) 0);
            boolean continued = false;
            for (String line : pack.read(path).split("\n")) {
                String stripped = line.strip();
                boolean nextContinued = stripped.endsWith("\\");
                // Blank lines are dropped and other lines are hashed stripped, except lines ending
                // in a backslash and the line after each, which keep their whitespace; "  x = 1;
                // " hashes as "x = 1;" plus a newline.
                if (continued || nextContinued || !stripped.isEmpty()) {
                    digest.update((continued || nextContinued ? line : stripped).getBytes(StandardCharsets.UTF_8));
                    digest.update((byte) '\n');
                }
                continued = nextContinued;
            }
            digest.update((byte) 0);
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Buffer numbers the recognized pack writes as frontmost outputs, held in an unmodifiable set.
     */
    record Forward(Set<Integer> frontmost) {
    }
}
