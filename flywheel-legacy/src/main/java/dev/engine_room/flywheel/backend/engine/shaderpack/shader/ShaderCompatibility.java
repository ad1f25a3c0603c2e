/*
 * Rewrites the storage qualifiers of global declarations so that varyings, attributes and in/out
 * variables match the GLSL version the shader declares. normalize parses the source, edits the
 * qualifiers in place on the tree and regenerates the text, while preserveVersion only forwards to
 * GlslPreprocessor.preprocess.
 */
package dev.engine_room.flywheel.backend.engine.shaderpack.shader;

import io.github.douira.glsl_transformer.ast.node.VersionStatement;
import io.github.douira.glsl_transformer.ast.node.declaration.TypeAndInitDeclaration;
import io.github.douira.glsl_transformer.ast.node.type.qualifier.StorageQualifier;
import io.github.douira.glsl_transformer.ast.node.type.qualifier.TypeQualifier;
import io.github.douira.glsl_transformer.ast.node.type.qualifier.TypeQualifierPart;

import org.lwjgl.opengl.GL20;

public final class ShaderCompatibility {
	private ShaderCompatibility() {
	}

	public static String preserveVersion(String source) {
		return GlslPreprocessor.preprocess(source);
	}

	public static String normalize(String source, int shaderType) {
		// Only vertex and fragment shaders are rewritten.
		if (shaderType != GL20.GL_VERTEX_SHADER && shaderType != GL20.GL_FRAGMENT_SHADER) return source;
		GlslAst ast = GlslAst.parse(source);
		VersionStatement versionStatement = ast.tree.getVersionStatement();
		// A source without #version is treated as the GLSL default of 110, so its in/out globals
		// become varying.
		int version = versionStatement == null ? 110 : versionStatement.version.number;
		boolean vertex = shaderType == GL20.GL_VERTEX_SHADER;
		// From 130 up, varying becomes out in vertex shaders and in in fragment shaders, and a
		// vertex attribute becomes in. Below 130, vertex out and fragment in become varying, so
		// "in vec2 uv;" in a #version 120 fragment shader turns into "varying vec2 uv;".
		for (TypeAndInitDeclaration declaration : ast.globals().toList()) {
			TypeQualifier qualifiers = declaration.getType().getTypeQualifier();
			if (qualifiers == null) continue;
			for (TypeQualifierPart part : qualifiers.getParts()) {
				if (!(part instanceof StorageQualifier storage)) continue;
				if (version >= 130 && storage.storageType == StorageQualifier.StorageType.VARYING) {
					storage.storageType = vertex ? StorageQualifier.StorageType.OUT : StorageQualifier.StorageType.IN;
				} else if (version >= 130 && vertex && storage.storageType == StorageQualifier.StorageType.ATTRIBUTE) {
					storage.storageType = StorageQualifier.StorageType.IN;
				} else if (version < 130 && storage.storageType == (vertex ? StorageQualifier.StorageType.OUT : StorageQualifier.StorageType.IN)) {
					storage.storageType = StorageQualifier.StorageType.VARYING;
				}
			}
		}
		return ast.source();
	}
}
