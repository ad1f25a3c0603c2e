package dev.engine_room.flywheel.backend.engine.shaderpack.shader;

import io.github.douira.glsl_transformer.GLSLLexer;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.anarres.cpp.DefaultPreprocessorListener;
import org.anarres.cpp.Feature;
import org.anarres.cpp.LexerException;
import org.anarres.cpp.Preprocessor;
import org.anarres.cpp.Source;
import org.anarres.cpp.StringLexerSource;
import org.anarres.cpp.Token;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public final class GlslPreprocessor {
    private GlslPreprocessor() {
    }

    /// Run the C preprocessor over the guest source, with its GLSL directives lifted into a header above the output.
    ///
    /// `__VERSION__` and one macro per extension of the current context are defined.
    public static String preprocess(String source) {
        var header = new StringBuilder();
        var body = new StringBuilder(source.length());
        // Used for __VERSION__ when the source has no version directive.
        var version = "110";
        var cursor = 0;

        // Lift every directive out of the body, leaving a newline in its place.
        for (var directive : GlslDirectives.scan(source)) {
            // version directive
            if (directive.kind() == GLSLLexer.NR_VERSION) {
                version = Integer.toString(directive.version());
            }

            // #line directives are dropped; all others go into the header.
            if (directive.kind() != GLSLLexer.NR_LINE) {
                header.append(directive.text());
                if (!directive.text().endsWith("\n")) {
                    header.append('\n');
                }
            }

            // Each directive becomes a single newline, so the body keeps one line in place of
            // every lifted directive.
            body.append(source, cursor, directive.start()).append('\n');
            cursor = directive.end();
        }
        body.append(source, cursor, source.length());
        source = body.toString();

        // Comments are kept in the token output; directives are emitted ahead of the expanded
        // body, so #version stays first.
        try (var preprocessor = new Preprocessor()) {
            preprocessor.addFeature(Feature.KEEPCOMMENTS);
            // Warnings, such as an unknown #pragma, pass; errors still fail the source.
            preprocessor.setListener(new DefaultPreprocessorListener() {
                @Override
                public void handleError(Source source, int line, int column, String msg) throws LexerException {
                    throw new LexerException("Error at " + line + ":" + column + ": " + msg);
                }
            });
            preprocessor.addMacro("__VERSION__", version);

            // Every extension string of the current context becomes a macro set to 1, so #ifdef
            // checks on extensions match the running driver.
            var extensionCount = GL11.glGetInteger(GL30.GL_NUM_EXTENSIONS);
            for (var i = 0; i < extensionCount; i++) {
                // This reads state from the current GL context, so it has to run on a thread where
                // one is current.
                preprocessor.addMacro(GL30.glGetStringi(GL11.GL_EXTENSIONS, i), "1");
            }

            preprocessor.addInput(new StringLexerSource(source, true));
            Token token;
            // Token.EOF marks the end of input
            while ((token = preprocessor.token()) != null && token.getType() != Token.EOF) {
                header.append(token.getText());
            }
            return header.toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (LexerException e) {
            throw new IllegalStateException("Could not preprocess guest GLSL", e);
        }
    }
}
