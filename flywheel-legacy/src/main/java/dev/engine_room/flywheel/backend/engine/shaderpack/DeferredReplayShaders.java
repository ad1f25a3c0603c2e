/*
 * Loads replay kernels from the classpath and turns them into GL programs through GuestPrograms.
 * resource reads a raw file, and source checks its version line and splices the assembled defines
 * in right after it. graphics pairs the shared layer_fullscreen.vert with a fragment kernel, using
 * the same defines for both stages. The two compute overloads either take defines or inject a raw
 * prelude text line.
 */
package dev.engine_room.flywheel.backend.engine.shaderpack;

import dev.engine_room.flywheel.backend.compile.core.Compilation;
import dev.engine_room.flywheel.backend.engine.shaderpack.shader.GuestShaderTemplates;
import dev.engine_room.flywheel.backend.gl.shader.GlProgram;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

final class DeferredReplayShaders {
    private DeferredReplayShaders() {
    }

    /**
     * Starts from the guest template header and appends whatever extension directives
     * copyExtensions takes from source.
     */
    static String compatibilityHeader(String source) {
        var header = new StringBuilder(GuestShaderTemplates.HEADER);
        GuestShaderTemplates.copyExtensions(source, header);
        return header.toString();
    }

    static String resource(String name) {
        // Reads the whole file under the replay asset folder as UTF-8, and rethrows an IOException
        // as UncheckedIOException.
        try (InputStream in = DeferredReplayShaders.class.getResourceAsStream(
                "/assets/flywheel/flywheel/shaderpack/replay/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static String source(String resource, Consumer<Compilation> defines) {
        var source = resource(resource);
        // Both LF and CRLF endings on the version line are accepted, and any other first line
        // throws.
        if (!source.startsWith("#version 430 core\n") && !source.startsWith("#version 430 core\r\n")) {
            throw new IllegalArgumentException("Unexpected replay kernel version: " + resource);
        }
        var compilation = new Compilation();
        defines.accept(compilation);
        // The text up to and including the first '\n' is replaced by an LF-only version line. For
        // "#version 430 core\r\nvoid main(){}", first is 18 and substring(19) starts at "void", so
        // the \r is dropped.
        var first = source.indexOf('\n');
        return "#version 430 core\n" + compilation.assembledSource() + source.substring(first + 1);
    }

    static GlProgram graphics(String fragment, Consumer<Compilation> defines) {
        return GuestPrograms.graphics(source("layer_fullscreen.vert", defines), source(fragment, defines));
    }

    static GlProgram graphics(String fragment) {
        return graphics(fragment, compilation -> {
        });
    }

    static GlProgram compute(String resource, String prelude) {
        var source = source(resource, compilation -> {
        });
        // The prelude goes directly after the version line, ahead of the assembled define text
        // that source already placed there.
        var first = source.indexOf('\n') + 1;
        return GuestPrograms.compute(source.substring(0, first) + prelude + '\n' + source.substring(first));
    }

    static GlProgram compute(String resource, Consumer<Compilation> defines) {
        return GuestPrograms.compute(source(resource, defines));
    }
}
