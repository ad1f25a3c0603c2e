/*
 * Rewrites a guest vertex shader's source to run against the host prelude in
 * `GuestShaderTemplates.SHARED_VERTEX_PRELUDE`. The source is parsed after preprocessing, its
 * guest vertex inputs are lifted out, fixed-function built-ins are swapped for host names or
 * constants, and `ftransform` and `main` are renamed. The edited source and the lifted inputs are
 * returned together as a `Rewritten`.
 */
package dev.engine_room.flywheel.backend.engine.shaderpack.shader;

import java.util.Map;

public final class GuestGlslRewriter {
    /**
     * Keys are built-in identifiers, and values are the host identifiers declared in the shared
     * prelude, or a constant expression; `gl_MultiTexCoord3`, for example, becomes
     * `flw_texCoord3`.
     */
    private static final Map<String, String> SUBSTITUTIONS = Map.<String, String>ofEntries(
            Map.entry("gl_Vertex", "_flw_packVertex"),
            Map.entry("gl_Normal", "flw_vertexNormal"),
            Map.entry("gl_Color", "flw_vertexColor"),
            Map.entry("gl_ModelViewMatrix", "flw_viewMat"),
            Map.entry("gl_ModelViewMatrixInverse", "flw_viewMatInverse"),
            Map.entry("gl_ModelViewMatrixTranspose", "flw_viewMatTranspose"),
            Map.entry("gl_ProjectionMatrix", "_flw_packProjection"),
            Map.entry("gl_ProjectionMatrixInverse", "_flw_packProjectionInverse"),
            Map.entry("gl_ModelViewProjectionMatrix", "flw_modelViewProj"),
            Map.entry("gl_ModelViewProjectionMatrixInverse", "flw_modelViewProjInverse"),
            Map.entry("gl_NormalMatrix", "flw_normalMatrix"),
            Map.entry("gl_TextureMatrix", "flw_textureMatrix"),
            Map.entry("gl_MultiTexCoord0", "flw_texCoord0"),
            Map.entry("gl_MultiTexCoord1", "flw_texCoord1"),
            Map.entry("gl_MultiTexCoord2", "flw_texCoord2"),
            Map.entry("gl_MultiTexCoord3", "flw_texCoord3"),
            Map.entry("gl_MultiTexCoord4", "flw_texCoord4"),
            Map.entry("gl_MultiTexCoord5", "flw_texCoord5"),
            Map.entry("gl_MultiTexCoord6", "flw_texCoord6"),
            Map.entry("gl_MultiTexCoord7", "flw_texCoord7"),
            Map.entry("ausm_ChunkOffsetInstanced", "vec3(0.0)"),
            Map.entry("a_Offset", "vec3(0.0)")
    );

    private GuestGlslRewriter() {
    }

    public static GlslInterface.Rewritten rewrite(String source) {
        var ast = GlslAst.preprocessed(source);
        // The returned map is mutable, which the removals below rely on.
        var variables = GlslInterface.vertexInputs(ast);

        // These offsets are substituted with a constant below, so they are not reported as inputs.
        variables.remove("ausm_ChunkOffsetInstanced");
        variables.remove("a_Offset");

        // Substitution works on identifier references, so names merely containing these spellings are untouched.
        ast.replaceReferences(SUBSTITUTIONS);
        // `_flw_ftransform` is defined in the shared prelude and computes the position from the
        // host's projection and origin-relative view matrices.
        ast.renameFunction("ftransform", "_flw_ftransform");
        // The guest's entry point moves to `_flw_shader_main`, leaving the name `main` free.
        ast.renameFunction("main", "_flw_shader_main");
        return new GlslInterface.Rewritten(ast.source(), variables);
    }
}
