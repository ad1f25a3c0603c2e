/*
 * Builds a GLSL Transformer lexer over a string, with a minimal character stream and a token
 * factory that hands back one reused token. `Source` keeps the full text and a cursor, so
 * lookahead, lookbehind and seeking are plain index arithmetic with no buffering. `Tokens` resets
 * and returns the same `MutableToken` on every call, so a token stays valid only until the lexer
 * makes the next one; a caller that keeps a token must copy its fields first.
 */
package dev.engine_room.flywheel.backend.engine.shaderpack.shader;

import io.github.douira.glsl_transformer.GLSLLexer;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CommonToken;
import org.antlr.v4.runtime.IntStream;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.TokenFactory;
import org.antlr.v4.runtime.TokenSource;
import org.antlr.v4.runtime.misc.Interval;
import org.antlr.v4.runtime.misc.Pair;

/// The GLSL Transformer lexer with all flags enabled and reused token allocations.
final class GlslSourceLexer {
    private GlslSourceLexer() {
    }

    /**
     * Each call builds a fresh `Source` and `Tokens`, so two lexers never share the reused token.
     */
    static GLSLLexer create(String source) {
        var lexer = new GLSLLexer(new Source(source));
        lexer.enableAllFlags();
        lexer.setTokenFactory(new Tokens());
        return lexer;
    }

    private static final class Source implements CharStream {
        private final String text;
        private int cursor;

        Source(String text) {
            this.text = text;
        }

        @Override
        public void consume() {
            // Consuming at the end is an error under the ANTLR `CharStream` contract; the cursor
            // never passes `text.length()`.
            if (this.cursor == this.text.length()) {
                throw new IllegalStateException("Cannot consume EOF");
            }
            this.cursor++;
        }

        @Override
        public int LA(int position) {
            // ANTLR leaves `LA(0)` undefined, and this returns 0.
            if (position == 0) {
                return 0;
            }

            // Positive positions are one-based ahead of the cursor, and negative ones look back;
            // with cursor 3, `LA(1)` reads index 3 and `LA(-1)` reads index 2.
            var index = this.cursor + (position < 0 ? position : position - 1);
            return index < 0 || index >= this.text.length() ? IntStream.EOF : this.text.charAt(index);
        }

        @Override
        public int mark() {
            // With the whole text in memory, any index can be revisited by `seek`, so marks need
            // no state.
            return -1;
        }

        @Override
        public void release(int marker) {
        }

        @Override
        public int index() {
            return this.cursor;
        }

        @Override
        public void seek(int index) {
            // No bounds check is done; a later `LA` past either end returns EOF.
            this.cursor = index;
        }

        @Override
        public int size() {
            return this.text.length();
        }

        @Override
        public String getSourceName() {
            return "<unknown>";
        }

        @Override
        public String getText(Interval interval) {
            // `interval.b` is inclusive, and the end is clamped to the text, so on `"abc"` the
            // interval 1..5 gives `"bc"`.
            return this.text.substring(interval.a, Math.min(this.text.length(), interval.b + 1));
        }
    }

    private static final class Tokens implements TokenFactory<CommonToken> {
        /**
         * Source pair for tokens made without a lexer or stream.
         */
        private static final Pair<TokenSource, CharStream> EMPTY = new Pair<>(null, null);
        // A single token instance is reset and returned for every create call.
        private final MutableToken token = new MutableToken();

        @Override
        public CommonToken create(Pair<TokenSource, CharStream> source, int type, String text, int channel, int start, int stop, int line, int charPositionInLine) {
            token.reset(source, type, text, channel, start, stop, line, charPositionInLine);
            return token;
        }

        @Override
        public CommonToken create(int type, String text) {
            return create(EMPTY, type, text, Token.DEFAULT_CHANNEL, -1, -1, 0, -1);
        }
    }

    private static final class MutableToken extends CommonToken {
        MutableToken() {
            super(Token.INVALID_TYPE);
        }

        void reset(Pair<TokenSource, CharStream> source, int type, String text, int channel, int start, int stop, int line, int charPositionInLine) {
            this.source = source;
            this.type = type;
            this.text = text;
            this.channel = channel;
            this.start = start;
            this.stop = stop;
            this.line = line;
            this.charPositionInLine = charPositionInLine;
            // The stream index is cleared to -1 on each reset, because the reused instance has not
            // been placed in any token stream.
            this.index = -1;
        }
    }
}
