/*
 * Prepares the vertex and geometry sources for a guest program, rewriting the geometry stage so
 * that a vertex output named ausm_BloomOnlyMask still reaches the next stage through it.
 */
package dev.engine_room.flywheel.backend.engine.shaderpack;

import dev.engine_room.flywheel.backend.engine.shaderpack.shader.GlslAst;
import dev.engine_room.flywheel.backend.engine.shaderpack.shader.GuestShaderTemplates;
import dev.engine_room.flywheel.backend.engine.shaderpack.shader.ShaderCompatibility;

final class GuestGeometry {
    private GuestGeometry() {
    }

    /**
     * Without a geometry stage, both sources pass through unchanged. With one, the geometry source
     * has its version preserved and, if contract is set, is contract-adapted before the vertex
     * source is inspected.
     */
    static Stages prepare(String vertex, String geometry, boolean contract) {
        if (geometry == null) {
            return new Stages(vertex, null);
        }
        geometry = ShaderCompatibility.preserveVersion(geometry);
        if (contract) {
            geometry = GuestContractShaders.geometry(geometry);
        }
        var vertexAst = GlslAst.preprocessed(vertex);
        if (!vertexAst.has("ausm_BloomOnlyMask")) {
            return new Stages(vertex, geometry);
        }
        // The vertex output is renamed so the geometry stage can read it as an array input and
        // re-emit it under the original name.
        vertexAst.rename("ausm_BloomOnlyMask", "_flw_ausmBloomMaskIn");
        var generated = new StringBuilder(GuestShaderTemplates.HEADER);
        // Extensions are copied ahead of the declarations, since GLSL requires #extension
        // directives before other tokens.
        GuestShaderTemplates.copyExtensions(geometry, generated);
        // Every emitted vertex gets the value of input vertex 0, whichever input vertex it came
        // from.
        generated.append("""
                in float _flw_ausmBloomMaskIn[];
                out float ausm_BloomOnlyMask;
                void _flw_emitVertex() {
                    ausm_BloomOnlyMask=_flw_ausmBloomMaskIn[0];
                    EmitVertex();
                }
                """);
        var original = GlslAst.preprocessed(geometry);
        // Redirecting EmitVertex calls to the wrapper makes each emit set the mask first.
        original.renameFunction("EmitVertex", "_flw_emitVertex");
        return new Stages(vertexAst.source(), generated.append(original.body()).toString());
    }

    record Stages(String vertex, String geometry) {
    }
}
