package dev.engine_room.flywheel.backend.engine.shaderpack.shader;

import io.github.douira.glsl_transformer.GLSLLexer;
import io.github.douira.glsl_transformer.ast.node.Version;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;

import org.antlr.v4.runtime.Token;

/** Collects selected preprocessor directives in source order, with their source ranges and #version number. */
final class GlslDirectives {
	private GlslDirectives() {
	}

	static List<Directive> scan(String source) {
		GLSLLexer scanner = GlslSourceLexer.create(source);
		ObjectArrayList<Directive> directives = new ObjectArrayList<>();
		Token token = scanner.nextToken();
		while (token.getType() != Token.EOF) {
			// NR (#) starts a directive, NR_EOL ends its line
			if (token.getType() != GLSLLexer.NR) {
				token = scanner.nextToken();
				continue;
			}
			// end first covers the directive start and grows with each token, so text spans the
			// whole line even when the end-of-line token is missing at EOF.
			int start = token.getStartIndex(), end = token.getStopIndex() + 1, keyword = -1, number = -1;
			for (token = scanner.nextToken(); token.getType() != GLSLLexer.NR_EOL && token.getType() != Token.EOF; token = scanner.nextToken()) {
				end = token.getStopIndex() + 1;
				// Only default-channel tokens can set the keyword or version number; comments and
				// whitespace still extend the range.
				if (token.getChannel() != Token.DEFAULT_CHANNEL) continue;
				if (keyword < 0) keyword = token.getType();
				// NR_VERSION is the #version keyword
				else if (keyword == GLSLLexer.NR_VERSION && number < 0) number = Version.fromToken(token).number;
			}
			// The line-end token is included in the range, so removing start to end also removes
			// the line break.
			if (token.getType() == GLSLLexer.NR_EOL) end = token.getStopIndex() + 1;
			// Only #version, #extension and #line are kept; version is -1 for every other kind.
			if (keyword == GLSLLexer.NR_VERSION || keyword == GLSLLexer.NR_EXTENSION || keyword == GLSLLexer.NR_LINE) {
				directives.add(new Directive(keyword, source.substring(start, end), start, end, number));
			}
			// A directive that runs to EOF ends the scan here without reading beyond EOF.
			if (token.getType() != Token.EOF) token = scanner.nextToken();
		}
		return directives;
	}

	record Directive(int kind, String text, int start, int end, int version) {
	}
}
