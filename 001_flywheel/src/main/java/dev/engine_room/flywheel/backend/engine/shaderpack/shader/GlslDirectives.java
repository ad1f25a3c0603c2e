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
		Token directive = scanner.nextToken();
		while (directive.getType() != Token.EOF) {
			// 266 starts a directive, 328 ends its line
			if (directive.getType() != 266) {
				directive = scanner.nextToken();
				continue;
			}
			// end first covers the directive start and grows with each token, so text spans the
			// whole line even when the end-of-line token is missing at EOF.
			int start = directive.getStartIndex(), end = directive.getStopIndex() + 1, keyword = -1, number = -1;
			for (directive = scanner.nextToken(); directive.getType() != 328 && directive.getType() != Token.EOF; directive = scanner.nextToken()) {
				end = directive.getStopIndex() + 1;
				// Only default-channel tokens can set the keyword or version number; comments and
				// whitespace still extend the range.
				if (directive.getChannel() != 0) continue;
				if (keyword < 0) keyword = directive.getType();
				// 275 is the #version keyword
				else if (keyword == 275 && number < 0) number = Version.fromToken(directive).number;
			}
			// The line-end token is included in the range, so removing start to end also removes
			// the line break.
			if (directive.getType() == 328) end = directive.getStopIndex() + 1;
			// Only #version and kinds 274 and 265 are kept; version is -1 for every other kind.
			if (keyword == 275 || keyword == 274 || keyword == 265) {
				directives.add(new Directive(keyword, source.substring(start, end), start, end, number));
			}
			// A directive that runs to EOF ends the scan here without reading beyond EOF.
			if (directive.getType() != Token.EOF) directive = scanner.nextToken();
		}
		return directives;
	}

	record Directive(int kind, String text, int start, int end, int version) {
	}
}
