package dev.engine_room.flywheel.backend.engine.shaderpack;

import dev.engine_room.flywheel.backend.engine.shaderpack.shader.GlslAst;

import io.github.douira.glsl_transformer.ast.node.declaration.DeclarationMember;
import io.github.douira.glsl_transformer.ast.node.declaration.TypeAndInitDeclaration;
import io.github.douira.glsl_transformer.ast.node.type.qualifier.InterpolationQualifier;
import io.github.douira.glsl_transformer.ast.node.type.qualifier.StorageQualifier;
import io.github.douira.glsl_transformer.ast.node.type.specifier.BuiltinNumericTypeSpecifier;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Adapts Sundial's authored translucent programs, which mark themselves with
 * {@code _flw_sundialTranslucent} (fragment) and {@code _flw_sundialShadowTranslucent} (vertex),
 * so their two stages link: the stages' varyings are reconciled against each other.
 */
final class SundialTranslucent {
	private static final Pattern VERSION = Pattern.compile("(?m)^\\h*#\\h*version\\h+(\\d+)");

	private SundialTranslucent() {
	}

	/**
	 * Fragment inputs the vertex stage does not write become plain fragment globals (reading as
	 * zero), so the program links with the vertex stage it is paired with.
	 */
	static String adapt(String vertex, String fragment) {
		var written = names(GlslAst.preprocessed(vertex), StorageQualifier.StorageType.OUT);
		var ast = GlslAst.preprocessed(fragment);
		// interfaceDeclarations returns a finished list, so the tree can be edited while looping
		// over it.
		for (var declaration : interfaceDeclarations(ast, StorageQualifier.StorageType.IN)) {
			var missing = declaration.getMembers().stream()
					.filter(member -> !written.contains(member.getName().getName()))
					.toList();
			if (missing.isEmpty()) {
				continue;
			}
			if (missing.size() == declaration.getMembers().size()) {
				// Dropping the whole qualifier also drops any interpolation or layout qualifier on
				// the declaration.
				declaration.getType().setTypeQualifier(null);
				continue;
			}
			// Only part of the declaration is unwritten: those members move to their own plain
			// declaration right after it.
			var external = declaration.getParent();
			// ++index puts each split member after the previous one, keeping their source order.
			int index = ast.tree.getChildren().indexOf(external);
			// Only the type specifier is printed, so the split members lose in, varying and
			// interpolation qualifiers.
			String type = GlslAst.print(declaration.getType().getTypeSpecifier());
			for (var member : missing) {
				String text = type + " " + GlslAst.print(member) + ";";
				member.detachAndDelete();
				ast.tree.getChildren().add(++index, ast.declaration(text));
			}
		}
		return ast.source();
	}

	/**
	 * The shadow vertex stage gains an output for every fragment input it does not write, set to
	 * zero at the start of main where the type allows, so the pair links.
	 */
	static String shadowVertex(String vertex, String fragment) {
		var ast = GlslAst.preprocessed(vertex);
		var written = names(ast, StorageQualifier.StorageType.OUT);
		var matcher = VERSION.matcher(vertex);
		// Before GLSL 1.30 stage outputs are spelled "varying".
		String storage = matcher.find() && Integer.parseInt(matcher.group(1)) < 130 ? "varying" : "out";
		var declarations = new StringBuilder();
		var initializers = new StringBuilder();
		for (var declaration : interfaceDeclarations(GlslAst.preprocessed(fragment), StorageQualifier.StorageType.IN)) {
			var qualifier = declaration.getType().getTypeQualifier();
			// Interpolation qualifiers such as flat are copied so the new output matches the
			// fragment input; other qualifiers are not carried.
			String interpolation = qualifier == null ? "" : qualifier.getParts().stream()
					.filter(InterpolationQualifier.class::isInstance)
					.map(part -> GlslAst.print(part) + " ")
					.collect(Collectors.joining());
			var specifier = declaration.getType().getTypeSpecifier();
			String type = GlslAst.print(specifier);
			for (DeclarationMember member : declaration.getMembers()) {
				String name = member.getName().getName();
				if (written.contains(name)) {
					continue;
				}
				declarations.append(interpolation).append(storage).append(' ').append(type).append(' ')
						.append(GlslAst.print(member)).append(";\n");
				// Only non-array builtin numeric types get an initializer such as "vec3(0)";
				// arrays and structs stay unset.
				if (specifier instanceof BuiltinNumericTypeSpecifier numeric && numeric.getArraySpecifier() == null
						&& member.getArraySpecifier() == null) {
					initializers.append(name).append(" = ").append(type).append("(0);\n");
				}
			}
		}
		// With nothing to add, the original text is returned rather than a reprint of the tree.
		if (declarations.isEmpty()) {
			return vertex;
		}
		ast.prepend(declarations.toString());
		if (!initializers.isEmpty()) {
			// prependMain throws unless the vertex stage has exactly one main definition.
			ast.prependMain(initializers.toString());
		}
		return ast.source();
	}

	/**
	 * Global non-block declarations carrying the given storage; "varying" counts as the stage's
	 * output in a vertex shader and as its input in a fragment shader.
	 */
	private static List<TypeAndInitDeclaration> interfaceDeclarations(GlslAst ast, StorageQualifier.StorageType storage) {
		return ast.globals()
				.filter(declaration -> GlslAst.storage(declaration, storage)
						|| GlslAst.storage(declaration, StorageQualifier.StorageType.VARYING))
				.toList();
	}

	private static Set<String> names(GlslAst ast, StorageQualifier.StorageType storage) {
		var result = new HashSet<String>();
		// Every member of a multi-member declaration counts, so "out vec2 a, b;" gives both a and
		// b.
		for (var declaration : interfaceDeclarations(ast, storage)) {
			for (var member : declaration.getMembers()) {
				result.add(member.getName().getName());
			}
		}
		return result;
	}
}
