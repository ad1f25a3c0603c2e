/*
 * Library GLSL is pulled from FlwPrograms.SOURCES through append. append emits each component's
 * includes depth-first before the component itself, and skips any name already emitted in the same
 * build, so shared includes appear once. Full stages begin with the template header and the pack's
 * extension directives, and the pack source follows with its directives stripped. Where a
 * generated main must set up the contract varyings first, the pack's main is renamed and called
 * from it. Every full stage is finished by ShaderCompatibility.normalize for its GL stage.
 */
package dev.engine_room.flywheel.backend.engine.shaderpack;

import static org.lwjgl.opengl.GL20.GL_FRAGMENT_SHADER;
import static org.lwjgl.opengl.GL20.GL_VERTEX_SHADER;
import static org.lwjgl.opengl.GL32.GL_GEOMETRY_SHADER;

import dev.engine_room.flywheel.backend.compile.FlwPrograms;
import dev.engine_room.flywheel.backend.compile.core.Compilation;
import dev.engine_room.flywheel.backend.engine.shaderpack.shader.GlslAst;
import dev.engine_room.flywheel.backend.engine.shaderpack.shader.GuestShaderTemplates;
import dev.engine_room.flywheel.backend.engine.shaderpack.shader.ShaderCompatibility;
import dev.engine_room.flywheel.backend.glsl.SourceComponent;
import dev.engine_room.flywheel.impl.FlwConfig;
import dev.engine_room.flywheel.lib.util.ResourceUtil;

import io.github.douira.glsl_transformer.ast.node.declaration.InterfaceBlockDeclaration;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.util.ResourceLocation;

/**
 * Assembles the Flywheel-side GLSL that guest shader-pack programs are compiled against.
 */
final class GuestContractShaders {
    /**
     * Block text with no storage qualifier: callers prefix "in " or "out ", and varyingBlock
     * reuses it for geometry. Its members must match the relay list in geometry().
     */
    static final String VARYINGS = """
            ClrwlVertexData {
                vec4 flw_vertexPos;
                vec4 flw_vertexColor;
                vec2 flw_vertexTexCoord;
                flat ivec2 flw_vertexOverlay;
                vec2 flw_vertexLight;
                vec3 flw_vertexNormal;
                vec4 clrwl_vertexTangent;
                vec3 _flw_clipSlidPos;
                flat vec4 _flw_clipPlane;
            };
            """;

    private GuestContractShaders() {
    }

    static String vertexLibrary(ResourceLocation material) {
        return vertexLibrary(material, null);
    }

    /**
     * The seen set is shared by every append call in one build, so light.glsl cannot re-emit the
     * material or uniform sources. Without a light, only the material part is produced.
     */
    static String vertexLibrary(ResourceLocation material, ResourceLocation light) {
        var out = new StringBuilder();
        var seen = new HashSet<String>();
        append(out, seen,
                ResourceUtil.rl("internal/material.glsl"),
                ResourceUtil.rl("internal/packed_material.glsl"),
                ResourceUtil.rl("internal/api_impl.glsl"),
                ResourceUtil.rl("internal/uniforms/uniforms.glsl"));
        out.append("""

                FlwMaterial flw_material;
                uniform uvec2 _flw_packedMaterial;
                #ifdef FLW_EMBEDDED
                mat4 _flw_modelMatrix;
                mat3 _flw_normalMatrix;
                #endif
                """);
        append(out, seen, material);
        if (light != null) {
            var compilation = new Compilation();
            FlwConfig.INSTANCE.lightSmoothness().onCompile(compilation);
            // Fragment-style light globals are declared on the vertex side, so the light library's
            // flw_shaderLight can run per vertex.
            out.append(compilation.assembledSource()).append("""
                    vec4 flw_fragColor;
                    vec2 flw_fragLight;
                    uniform bool _flw_separateAo;
                    void flw_applyAo(float ao) { flw_fragColor.rgb*=ao; }
                    """);
            append(out, seen, ResourceUtil.rl("internal/instancing/light.glsl"), light);
            // Runs the light hook on the vertex lightmap value and writes the result back into the
            // varyings. Unlit materials get 240/256 = 0.9375 on both axes. With separate AO the
            // red channel scales vertex alpha; otherwise it multiplies rgb.
            out.append("""
                    void _flw_guestVertexLight() {
                        flw_fragColor=vec4(1.0);
                        flw_fragLight=flw_vertexLight;
                        flw_shaderLight();
                        if (!flw_material.useLight) flw_fragLight=vec2(240.0/256.0);
                        flw_vertexLight=flw_fragLight;
                        if (_flw_separateAo) flw_vertexColor.a*=flw_fragColor.r;
                        else flw_vertexColor.rgb*=flw_fragColor.rgb;
                    }
                    """);
        }
        return out.toString();
    }

    /**
     * The light-smoothness defines come before the libraries, so their preprocessor checks see
     * them. flw_applyAo also multiplies the AO into _flw_appliedAo and sets _flw_trackedAo.
     * guest_contract.glsl is appended last, so it sees every earlier declaration.
     */
    static String fragmentLibrary(ResourceLocation material, ResourceLocation light, ResourceLocation cutout) {
        var out = new StringBuilder();
        out.append("in ").append(VARYINGS);
        var seen = new HashSet<String>();
        var compilation = new Compilation();
        FlwConfig.INSTANCE.lightSmoothness().onCompile(compilation);
        out.append(compilation.assembledSource());
        append(out, seen,
                ResourceUtil.rl("internal/material.glsl"),
                ResourceUtil.rl("internal/packed_material.glsl"),
                ResourceUtil.rl("internal/api_impl.glsl"),
                ResourceUtil.rl("internal/uniforms/uniforms.glsl"),
                ResourceUtil.rl("internal/diffuse.glsl"));
        out.append("""
                uniform uvec2 _flw_packedMaterial;
                uniform sampler2D flw_diffuseTex;
                uniform sampler2D flw_overlayTex;
                uniform sampler2D flw_lightTex;
                uniform bool _flw_packOldLighting;
                FlwMaterial flw_material;
                vec4 flw_sampleColor;
                vec4 flw_fragColor;
                ivec2 flw_fragOverlay;
                vec2 flw_fragLight;
                bool flw_fragDiffuse;
                float flw_distance;
                float _flw_appliedAo;
                bool _flw_trackedAo;
                void flw_applyAo(float ao) {
                    _flw_appliedAo*=ao;
                    _flw_trackedAo=true;
                    flw_fragColor.rgb*=ao;
                }
                """);
        if (light == null) {
            // With no light source, an empty flw_shaderLight is emitted so callers of the hook
            // still compile.
            out.append("void flw_shaderLight() {}\n");
        } else {
            append(out, seen, ResourceUtil.rl("internal/instancing/light.glsl"), light);
        }
        append(out, seen,
                material, cutout, ResourceUtil.rl("shaderpack/guest_contract.glsl"));
        return out.toString();
    }

    static String fragment(String pack, ResourceLocation material, ResourceLocation light, ResourceLocation cutout,
                           boolean embedded, boolean borrowed, boolean oit,
                           boolean fog, boolean additiveOne) {
        // The normal path: no crumbling and no native damage.
        return fragment(pack, material, light, cutout, embedded, borrowed, oit, fog, additiveOne, false, false);
    }

    static String damageFragment(String pack, ResourceLocation material, ResourceLocation light,
                                 ResourceLocation cutout, boolean embedded, boolean borrowed, boolean nativeDamage) {
        // Damage passes force oit, fog and additiveOne off and turn crumbling on.
        return fragment(pack, material, light, cutout, embedded, borrowed, false, false, false, true, nativeDamage);
    }

    private static String fragment(String pack, ResourceLocation material, ResourceLocation light,
                                   ResourceLocation cutout, boolean embedded, boolean borrowed, boolean oit,
                                   boolean fog, boolean additiveOne, boolean crumbling, boolean nativeDamage) {
        // Defines must precede the fragment library so its #ifdef blocks see them. Note that fog
        // is inverted: fog=false is what emits _FLW_GUEST_FOG_NONE.
        var source = new StringBuilder(GuestShaderTemplates.HEADER);
        GuestShaderTemplates.copyExtensions(pack, source);
        if (embedded) {
            source.append("#define FLW_EMBEDDED\n");
        }
        if (borrowed) {
            source.append("#define _FLW_GUEST_BORROWED_BLOCK\n");
        }
        if (oit) {
            source.append("#define _FLW_GUEST_MAIN_OIT\n");
        }
        if (!fog) {
            source.append("#define _FLW_GUEST_FOG_NONE\n");
        }
        if (additiveOne) {
            source.append("#define _FLW_GUEST_ADDITIVE_ONE\n");
        }
        if (crumbling) {
            source.append("#define _FLW_GUEST_CRUMBLING\n");
        }
        source.append(fragmentLibrary(material, light, cutout));
        var body = GuestShaderTemplates.stripPackDirectives(pack);
        // The pack's main is renamed, and a new main first calls clrwl_computeFragment with opaque
        // white, discarding all its outputs, then runs the pack's original main.
        if (nativeDamage) {
            var ast = GlslAst.parse(body);
            ast.renameFunction("main", "_flw_nativeDamageMain");
            body = ast.body() + """
                    void main() {
                        vec4 c,o; vec2 light; float ao;
                        clrwl_computeFragment(vec4(1.0),c,light,ao,o);
                        _flw_nativeDamageMain();
                    }
                    """;
        }
        source.append(body);
        return ShaderCompatibility.normalize(source.toString(), GL_FRAGMENT_SHADER);
    }

    static String terrainVertex(String pack) {
        var source = new StringBuilder(GuestShaderTemplates.HEADER);
        GuestShaderTemplates.copyExtensions(pack, source);
        // The invariant qualifier on gl_Position keeps position math identical across programs
        // that compute it the same way.
        source.append("invariant gl_Position;\nout ").append(VARYINGS).append("""
                uniform mat4 _flw_packViewInverse;
                uniform vec3 _flw_originRelToCameraRel;
                """);
        source.append(vertexLibrary(ResourceUtil.rl("material/default.vert")));
        var body = GuestShaderTemplates.stripPackDirectives(pack);
        var ast = GlslAst.parse(body);
        ast.renameFunction("main", "_flw_packMain");
        source.append(ast.body());
        // The varyings are filled from fixed-function inputs before the pack's renamed main runs.
        // The lightmap coordinates are divided by 256. The tangent crosses the normal with z when
        // |n.x| exceeds 0.9, otherwise with x, so the cross never collapses. For n=(1,0,0) it
        // gives (0,-1,0).
        source.append("""
                void main() {
                    _flw_unpackMaterialProperties(_flw_packedMaterial.y,flw_material);
                    vec4 cameraPosition=_flw_packViewInverse*gl_ModelViewMatrix*gl_Vertex;
                    flw_vertexPos=cameraPosition-vec4(_flw_originRelToCameraRel,0.0);
                    flw_vertexColor=gl_Color;
                    flw_vertexTexCoord=gl_MultiTexCoord0.xy;
                    flw_vertexLight=gl_MultiTexCoord1.xy/256.0;
                    flw_vertexOverlay=ivec2(0,10);
                    flw_vertexNormal=normalize(mat3(_flw_packViewInverse)*gl_NormalMatrix*gl_Normal);
                    vec3 reference=abs(flw_vertexNormal.x)>0.9?vec3(0.0,0.0,1.0):vec3(1.0,0.0,0.0);
                    clrwl_vertexTangent=vec4(normalize(cross(flw_vertexNormal,reference)),1.0);
                    _flw_clipSlidPos=vec3(0.0);
                    _flw_clipPlane=vec4(0.0);
                    _flw_packMain();
                }
                """);
        return ShaderCompatibility.normalize(source.toString(), GL_VERTEX_SHADER);
    }

    /**
     * Parses the qualified block and prints only its struct body after the given name, so callers
     * can attach their own qualifier and instance name.
     */
    static String varyingBlock(String name) {
        var ast = GlslAst.preprocessed("out " + VARYINGS);
        InterfaceBlockDeclaration block = ast.nodes(InterfaceBlockDeclaration.class).findFirst().orElseThrow();
        return name + " " + GlslAst.print(block.getStructBody());
    }

    static String geometry(String pack) {
        var source = new StringBuilder(GuestShaderTemplates.HEADER);
        GuestShaderTemplates.copyExtensions(pack, source);
        var block = varyingBlock("ClrwlVertexData");
        // The relay is defined after the pack's source: clrwl_in is sized by the pack's input
        // layout, and some compilers reject a variable index into it before that.
        source.append("in ").append(block).append(" clrwl_in[];\nout ").append(block).append(" clrwl_out;\n")
                .append("void clrwl_setVertexOut(int i);\n").append(GuestShaderTemplates.stripPackDirectives(pack))
                .append("\nvoid clrwl_setVertexOut(int i) {\n");
        // A member added to VARYINGS but not listed here is declared in both blocks yet never
        // copied to the output.
        for (var member : new String[]{"flw_vertexPos", "flw_vertexColor", "flw_vertexTexCoord",
                "flw_vertexOverlay", "flw_vertexLight", "flw_vertexNormal", "clrwl_vertexTangent",
                "_flw_clipSlidPos", "_flw_clipPlane"}) {
            source.append("clrwl_out.").append(member).append("=clrwl_in[i].").append(member).append(";\n");
        }
        source.append("}\n");
        return ShaderCompatibility.normalize(source.toString(), GL_GEOMETRY_SHADER);
    }

    /**
     * Concatenates the given sources with their includes, deduplicated only within this call.
     */
    static String library(ResourceLocation... paths) {
        var out = new StringBuilder();
        var seen = new HashSet<String>();
        append(out, seen, paths);
        return out.toString();
    }

    private static void append(StringBuilder out, Set<String> seen, ResourceLocation... paths) {
        for (var path : paths) {
            append(FlwPrograms.SOURCES.get(path), out, seen);
        }
    }

    private static void append(SourceComponent component, StringBuilder out, Set<String> seen) {
        // A name already present returns before its includes are walked, which also stops include
        // cycles.
        if (!seen.add(component.name())) {
            return;
        }
        for (var included : component.included()) {
            append(included, out, seen);
        }
        out.append(component.source()).append('\n');
    }
}
