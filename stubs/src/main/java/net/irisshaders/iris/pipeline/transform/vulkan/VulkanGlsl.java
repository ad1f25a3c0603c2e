// Stand-in for Iris's VulkanGlsl: questions about glsl-transformer syntax trees its patchers ask: a declaration's storage, an array's constant dimensions.
package net.irisshaders.iris.pipeline.transform.vulkan;

import io.github.douira.glsl_transformer.ast.node.declaration.DeclarationMember;
import io.github.douira.glsl_transformer.ast.node.expression.*;
import io.github.douira.glsl_transformer.ast.node.type.initializer.ExpressionInitializer;
import io.github.douira.glsl_transformer.ast.node.type.qualifier.*;
import io.github.douira.glsl_transformer.ast.node.type.specifier.ArraySpecifier;
import io.github.douira.glsl_transformer.ast.query.Root;

import java.util.*;

public final class VulkanGlsl {
	private VulkanGlsl() {
	}

	/** Whether the qualifier (may be null) has the storage qualifier. */
	public static boolean hasStorage(TypeQualifier qualifier, StorageQualifier.StorageType type) {
		return qualifier != null && qualifier.getParts().stream().anyMatch(part -> part instanceof StorageQualifier storage && storage.storageType == type);
	}

	/** The lengths of the member's then the type's array dimensions (either may be null), constants resolved; -1 for one that is not constant. */
	public static List<Integer> dimensions(Root root, ArraySpecifier member, ArraySpecifier type) {
		var lengths = new ArrayList<Integer>();
		for (var specifier : new ArraySpecifier[] {member, type}) {
			if (specifier != null) {
				specifier.getDimensions().forEach(dimension -> lengths.add(value(root, dimension, 8)));
			}
		}
		return lengths;
	}

	private static int value(Root root, Expression expression, int depth) {
		if (expression instanceof LiteralExpression literal && literal.isInteger()) {
			return (int) literal.getInteger();
		}
		if (expression instanceof ReferenceExpression reference && depth > 0) {
			String name = reference.getIdentifier().getName();
			return root.nodeIndex.getStream(DeclarationMember.class)
					.filter(member -> member.getName().getName().equals(name) && member.getInitializer() instanceof ExpressionInitializer)
					.map(member -> value(root, ((ExpressionInitializer) member.getInitializer()).getExpression(), depth - 1))
					.findFirst().orElse(-1);
		}
		return -1;
	}
}
