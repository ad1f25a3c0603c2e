/*
 * Parses a GLSL source into a syntax tree, finds every sampling call whose first argument is a
 * plain reference to one of the albedo sampler names, and wraps each such call in a helper. The
 * helper is injected and the tree reprinted only if at least one call was wrapped. If the helper's
 * name is already used anywhere in the source, patching fails with an exception before anything is
 * rewritten.
 */
package dev.engine_room.flywheel.iris.compile;

import io.github.douira.glsl_transformer.ast.node.TranslationUnit;
import io.github.douira.glsl_transformer.ast.node.expression.ReferenceExpression;
import io.github.douira.glsl_transformer.ast.node.expression.unary.FunctionCallExpression;
import io.github.douira.glsl_transformer.ast.print.ASTPrinter;
import io.github.douira.glsl_transformer.ast.print.PrintType;
import io.github.douira.glsl_transformer.ast.query.Root;
import io.github.douira.glsl_transformer.ast.transform.ASTInjectionPoint;
import io.github.douira.glsl_transformer.ast.transform.JobParameters;
import io.github.douira.glsl_transformer.ast.transform.SingleASTTransformer;

import java.util.Set;

/// Rewrites albedo texture samples in a text shader to use glyph coverage.
///
/// Every sample of a known albedo sampler is wrapped so that it yields white
/// with the sampled red channel as alpha: fully covered pixels render white,
/// partially covered pixels stay partially transparent, and empty pixels stay empty.
final class ExperimentalGlyphAlbedo {
	/**
	 * Sampler names are matched exactly, and only when the sampler is a bare identifier; an array
	 * element or struct member as first argument is skipped.
	 */
	private static final Set<String> ALBEDO = Set.of("tex", "texture", "gtexture", "u_MainSampler", "Sampler0");
	/**
	 * Functions are matched by name alone, whatever their argument count.
	 */
	private static final Set<String> SAMPLE = Set.of(
			"texture",
			"textureLod",
			"textureGrad",
			"textureProj",
			"textureProjLod",
			"textureProjGrad",
			"texelFetch",
			"texelFetchOffset",
			"textureOffset",
			"textureLodOffset",
			"textureGradOffset",
			"textureProjOffset",
			"textureProjLodOffset",
			"textureProjGradOffset"
	);

	private ExperimentalGlyphAlbedo() {
	}

	static String patch(String source) {
		var parser = new SingleASTTransformer<JobParameters>();
		TranslationUnit tree = parser.parseSeparateTranslationUnit(source);
		Root root = tree.getRoot();

		// The injected helper would clash with an identifier that already exists in the source.
		if (root.identifierIndex.has("_flw_glyphAlbedo")) {
			throw new IllegalStateException("Glyph albedo helper name collision");
		}

		boolean replaced = false;
		// The matches are copied into a list first, so replacing nodes inside the loop does not
		// change the sequence being walked.
		for (var call : root.nodeIndex.getStream(FunctionCallExpression.class).toList()) {
			if (call.getFunctionName() == null || !SAMPLE.contains(call.getFunctionName().getName())
					|| call.getParameters().isEmpty()
					|| !(call.getParameters().getFirst() instanceof ReferenceExpression sampler)
					|| !ALBEDO.contains(sampler.getIdentifier().getName())) {
				continue;
			}

			// The call is printed back to text and reparsed inside the wrapper, so
			// texture(gtexture, uv) becomes _flw_glyphAlbedo(texture(gtexture, uv)).
			call.replaceByAndDelete(parser.parseExpression(root,
					"_flw_glyphAlbedo(" + ASTPrinter.printSimple(call) + ")"
			));
			replaced = true;
		}

		// Returning the input string unchanged means an unaffected shader is never reformatted by
		// the printer.
		if (!replaced) {
			return source;
		}

		// The helper goes before the declarations so that it is declared before any function that
		// calls it.
		tree.parseAndInjectNode(
				parser,
				ASTInjectionPoint.BEFORE_DECLARATIONS,
				"vec4 _flw_glyphAlbedo(vec4 sampled) { return vec4(1.0, 1.0, 1.0, sampled.r); }"
		);
		return ASTPrinter.print(PrintType.INDENTED, tree);
	}
}
