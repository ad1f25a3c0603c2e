package dev.engine_room.flywheel.backend.engine.shaderpack.shader;

import dev.engine_room.flywheel.backend.gl.GlCompat;

import io.github.douira.glsl_transformer.GLSLLexer;

import java.util.Map;
import java.util.Set;

/// GLSL templates and directive helpers used to assemble guest shader preludes.
public final class GuestShaderTemplates {
    /// Declarations shared by every guest vertex prelude.
    public static final String SHARED_VERTEX_PRELUDE = """
            invariant gl_Position;
            in vec3 _flw_aPos;
            in vec4 _flw_aColor;
            in vec2 _flw_aTexCoord;
            in vec2 _flw_aOverlay;
            in vec2 _flw_aLight;
            in vec3 _flw_aNormal;
            in vec2 _flw_aMidTexCoord;
            in ivec4 _flw_aIrisEntity;
            in vec4 _flw_aTangent;
            in vec4 _flw_aMidBlock;
            in vec4 _flw_aFaceNormal;
            uniform mat4 flw_viewMat;
            uniform mat4 flw_viewMatInverse;
            uniform mat4 flw_viewMatTranspose;
            uniform mat4 _flw_packProjection;
            uniform mat4 _flw_packProjectionInverse;
            uniform mat4 flw_modelViewProj;
            uniform mat4 flw_modelViewProjInverse;
            uniform mat3 flw_normalMatrix;
            uniform mat4 flw_textureMatrix[8];
            uniform vec3 _flw_originRelToCameraRel;
            uniform mat4 _flw_viewMatOriginRel;
            uniform bool _flw_embedded;
            uniform ivec4 _flw_overrideMaterial;
            uniform mat4 _flw_modelMatrixUniform;
            uniform mat3 _flw_normalMatrixUniform;
            vec4 _flw_vertexPosOriginRel;
            vec4 _flw_packVertex;
            vec4 flw_vertexPos;
            vec3 flw_vertexNormal;
            vec4 flw_vertexColor;
            vec2 flw_vertexTexCoord;
            ivec2 flw_vertexOverlay;
            vec2 flw_vertexLight;
            uint flw_vertexId;
            vec4 flw_texCoord0;
            vec4 flw_texCoord1;
            vec4 flw_texCoord2;
            vec4 flw_texCoord3;
            vec4 flw_texCoord4;
            vec4 flw_texCoord5;
            vec4 flw_texCoord6;
            vec4 flw_texCoord7;
            vec4 mc_Entity;
            vec4 at_tangent;
            vec4 mc_midTexCoord;
            vec4 at_midBlock;
            vec4 _flw_ftransform() {
                return _flw_packProjection*(_flw_viewMatOriginRel*_flw_vertexPosOriginRel);
            }
            """;

    /** The version line for guest shaders: the highest supported GLSL version in the compatibility profile. */
    public static final String HEADER = "#version " + GlCompat.MAX_GLSL_VERSION.version + " compatibility\n";

    private GuestShaderTemplates() {
    }

    /// Append the source's `#extension` directives to the destination, one per line.
    public static void copyExtensions(String source, StringBuilder destination) {
        for (var directive : GlslDirectives.scan(source)) {
            // Only #extension directives are copied.
            if (directive.kind() != GLSLLexer.NR_EXTENSION) {
                continue;
            }

            destination.append(directive.text());
            if (!directive.text().endsWith("\n")) {
                destination.append('\n');
            }
        }
    }

    /// Replace every directive except `#line` with a newline.
    ///
    /// The source is returned unchanged when there is nothing to replace.
    public static String stripPackDirectives(String source) {
        // Allocated lazily, so a source with no replaceable directives returns the same string
        // without a copy.
        StringBuilder result = null;
        var cursor = 0;

        for (var directive : GlslDirectives.scan(source)) {
            if (directive.kind() == GLSLLexer.NR_LINE) {
                continue;
            }

            if (result == null) {
                result = new StringBuilder(source.length());
            }
            // Each directive is replaced by one newline, so the number of lines between the
            // remaining code is unchanged.
            result.append(source, cursor, directive.start()).append('\n');
            cursor = directive.end();
        }

        return result == null ? source : result.append(source, cursor, source.length()).toString();
    }

    /// Build the guest vertex prelude, declaring each guest input with its type and ending with the stage's outputs.
    ///
    /// An input already declared in the shared prelude has that declaration replaced; others are prepended.
    ///
    /// @param contractVaryings the contract's emitted varying fields (bare `decl;` list); null declares the clip outputs instead
    public static String vertexPrelude(Map<String, String> inputs, String contractVaryings) {
        var ast = GlslAst.preprocessed(SHARED_VERTEX_PRELUDE);
        for (var variable : inputs.entrySet()) {
            var replacements = ast.globals()
                    .filter(candidate -> candidate.getMembers()
                            .stream()
                            .anyMatch(member -> member.getName().getName().equals(variable.getKey())))
                    .toList();
            // The declaration is rebuilt from the type printed by vertexInputs, for example "vec4
            // mc_Entity;".
            var declaration = variable.getValue() + " " + variable.getKey() + ';';
            if (replacements.isEmpty()) {
                // A prepended declaration comes before every shared declaration in the output.
                ast.prepend(declaration);
            } else {
                // Only the first matching declaration is replaced.
                replacements.getFirst().getParent().replaceByAndDelete(ast.declaration(declaration));
            }
        }

        // Contract varyings replace the packaged vertex fields.
        if (contractVaryings != null) {
            // Every shared declaration naming any of these fields is removed whole.
            var packagedVaryings = Set.of("flw_vertexPos", "flw_vertexNormal", "flw_vertexColor", "flw_vertexTexCoord", "flw_vertexOverlay", "flw_vertexLight");
            ast.globals()
                    .filter(candidate -> candidate.getMembers().stream().anyMatch(member -> packagedVaryings.contains(member.getName().getName())))
                    .toList()
                    .forEach(candidate -> candidate.getParent().detachAndDelete());
            // One "out" is prefixed to the whole text, so contractVaryings has to be a list that
            // still parses with it in front.
            ast.append("out " + contractVaryings);
        } else {
            ast.append("out vec3 _flw_clipSlidPos; flat out vec4 _flw_clipPlane;");
        }
        return ast.body();
    }
}
