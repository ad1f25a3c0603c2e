/*
 * Builds the complete GLSL source of a vertex shader that runs a shader pack's vertex code on top
 * of instanced geometry. wrapVertex joins header, extensions, defines, prelude, material library
 * and instance code, then the pack source with its directives stripped, then a generated main.
 * That main loads the instance, runs the layout and transform helpers, derives tangent,
 * mid-texcoord and mid-block data, fills pack attributes through input and ends by calling
 * _flw_shader_main. The result goes through ShaderCompatibility.normalize, and the indirect flag
 * chooses between draw-command buffers and uniforms for instance and matrix data.
 */
package dev.engine_room.flywheel.backend.engine.shaderpack.shader;

import dev.engine_room.flywheel.backend.engine.shaderpack.GuestRendering;

import java.util.Map;

import org.lwjgl.opengl.GL20;

public final class GuestVertexWrapper {
    private GuestVertexWrapper() {
    }

    public static String wrapVertex(String struct, String unpack, String instanceVertex, String packVertex,
                                    Map<String, String> inputs, boolean crumbling, String materialLibrary,
                                    String contractVaryings, boolean embedded, boolean vertexLight, boolean indirect) {
        // Crumbling draws use the draw's baseInstance directly, while other draws look it up in
        // _flw_instanceIndices at bases.y + baseInstance + gl_InstanceID. In indirect mode that
        // index is scaled by bases.z and offset by bases.x into a uint handle, which is why
        // _flw_transform then takes uint and calls _flw_instanceVertexUber. Direct mode unpacks an
        // FlwInstance from the _flw_baseInstance uniform.
        String instanceIndex = crumbling ? "_flw_draw.baseInstance" : "_flw_instanceIndices[_flw_bases.y+_flw_draw.baseInstance+uint(gl_InstanceID)]";
        String instanceLoad = indirect ? "MeshDrawCommand _flw_draw=_flw_drawCommands[_flw_baseDraw+uint(_flw_drawId)];\n"
                + "_flw_baseVertex=_flw_draw.vertexOffset;\n"
                + "#ifdef FLW_EMBEDDED\n"
                + "_flw_unpackMatrices(_flw_matrices[_flw_draw.matrixIndex],_flw_modelMatrix,_flw_normalMatrix);\n"
                + "#endif\n"
                + "_flw_instanceType=_flw_draw.instanceType;\n"
                + "uvec4 _flw_bases=_flw_typeBases[_flw_instanceType];\n"
                + "uint value=_flw_bases.x+" + instanceIndex + "*_flw_bases.z;\n" : "FlwInstance value=_flw_unpackInstance(_flw_baseInstance+gl_InstanceID);\n";
        // This text is spliced into _flw_transform, so each transform call reloads the uniform
        // matrices; indirect mode unpacks them once per draw in instanceLoad instead.
        String matrixInit = indirect ? ""
                : "#ifdef FLW_EMBEDDED\n_flw_modelMatrix=_flw_modelMatrixUniform;\n"
                + "_flw_normalMatrix=_flw_normalMatrixUniform;\n#endif\n";
        var source = new StringBuilder(GuestShaderTemplates.HEADER);
        if (indirect) {
            source.append("#extension GL_ARB_shader_draw_parameters : require\n");
        }
        GuestShaderTemplates.copyExtensions(packVertex, source);
        if (embedded) source.append("#define FLW_EMBEDDED\n");
        String prelude = GuestShaderTemplates.vertexPrelude(inputs, contractVaryings);
        source.append(prelude).append(indirect ? "uint _flw_baseVertex;\n"
                : "uniform int _flw_baseInstance;\nuniform uint _flw_baseVertex;\n").append(materialLibrary).append(struct)
                .append(unpack).append(instanceVertex);
        // Projects onto the two axes across the normal's dominant component, preferring y and then
        // x on ties, with signs flipped by direction; normal (0,-1,0) and position (1,2,3) give
        // (1,-3).
        if (crumbling) source.append("""
                vec2 _flw_crumblingUv(vec3 position, vec3 normal) {
                    vec3 axis=abs(normal);
                    vec2 uv;
                    if (axis.y>=axis.x && axis.y>=axis.z) uv=normal.y>0.0?position.xz:vec2(position.x,-position.z);
                    else if (axis.x>=axis.z) uv=normal.x>0.0?vec2(position.z,-position.y):-position.zy;
                    else uv=normal.z>0.0?vec2(position.x,-position.y):-position.xy;
                    // Per-vertex wrapping collapses UVs on faces spanning whole blocks; the repeating texture wraps per fragment.
                    return uv;
                }
                """);
        // Only the text block goes through formatted, so a % in the pack source is not read as a
        // format specifier. _flw_layout stores light as (level+8)/256; the later subtraction of
        // 1/32, which is 8/256, turns level 240 back into 240/256, and texCoord1 scales that to
        // 240.
        source.append(GuestShaderTemplates.stripPackDirectives(packVertex)).append("""
                void _flw_layout(vec3 position,vec3 normal,vec2 uv) {
                    _flw_unpackMaterialProperties(_flw_packedMaterial.y,flw_material);
                    _flw_clipSlidPos=vec3(0.0);
                    _flw_clipPlane=vec4(0.0);
                    flw_vertexPos=vec4(position,1.0);
                    flw_vertexNormal=normal;
                    flw_vertexColor=_flw_aColor;
                    flw_vertexTexCoord=uv;
                    flw_vertexLight=(_flw_aLight+8.0)/256.0;
                    flw_vertexOverlay=ivec2(_flw_aOverlay);
                    flw_vertexId=uint(gl_VertexID)-_flw_baseVertex;
                }
                void _flw_transform(%s value) {
                    %s
                    %s(value);
                    flw_materialVertex();
                    #ifdef FLW_EMBEDDED
                    flw_vertexPos=_flw_modelMatrix*flw_vertexPos;
                    flw_vertexNormal=_flw_normalMatrix*flw_vertexNormal;
                    #endif
                }
                void main() {
                    %s
                    vec3 localNormal=dot(_flw_aFaceNormal.xyz,_flw_aFaceNormal.xyz)>0.0?_flw_aFaceNormal.xyz:_flw_aNormal;
                    vec4 guestTangent=vec4(0.0);
                    vec2 guestMidUv=_flw_aMidTexCoord;
                    vec4 guestMidBlock=vec4(0.0);
                """.formatted(indirect ? "uint" : "FlwInstance", matrixInit,
                indirect ? "_flw_instanceVertexUber" : "flw_instanceVertex", instanceLoad));
        // Tangent and mid-block data are only derived when the contract or the pack needs them.
        boolean proxy = contractVaryings != null || inputs.containsKey("at_tangent")
                || inputs.containsKey("at_midBlock") || inputs.containsKey("mc_midTexCoord");
        // The second pass passes the signed binormal in place of the normal, so its transformed
        // normal becomes the reference for handedness. Both passes must run before the real
        // vertex, because each one overwrites the flw_vertex* globals.
        if (proxy) {
            // Transform the face centre and a point offset along the tangent to recover the
            // transformed tangent frame and the mid-block offset.
            source.append("""
                        vec3 centre=_flw_aPos+_flw_aMidBlock.xyz/64.0;
                        _flw_layout(centre,localNormal,_flw_aMidTexCoord);
                        _flw_transform(value);
                        vec3 transformedCentre=flw_vertexPos.xyz;
                        guestMidUv=flw_vertexTexCoord;
                        vec3 localBinormal=cross(_flw_aTangent.xyz,localNormal)*_flw_aTangent.w;
                        _flw_layout(centre+_flw_aTangent.xyz*(1.0/16.0),localBinormal,_flw_aMidTexCoord);
                        _flw_transform(value);
                        vec3 transformedTangent=flw_vertexPos.xyz-transformedCentre;
                        vec3 transformedBinormalNormal=flw_vertexNormal;
                    """);
        }
        source.append("""
                    _flw_layout(_flw_aPos,localNormal,_flw_aTexCoord);
                    _flw_transform(value);
                    flw_vertexNormal=normalize(flw_vertexNormal);
                    // 1.12.2: instance callbacks use texel-centred light; native pack inputs and contract lighting use raw levels.
                    flw_vertexLight-=vec2(1.0/32.0);
                """);
        if (vertexLight) source.append("_flw_guestVertexLight();\n");
        // A transformed tangent with squared length at or below 1e-12 is left to the fallback
        // below. Mid-block is written only when the face normal's w exceeds 0.5, as the
        // vertex-to-centre offset times 64, which undoes the earlier /64.
        if (proxy) {
            source.append("""
                        if (dot(transformedTangent,transformedTangent)>1e-12) {
                            float handedness=dot(cross(transformedTangent,flw_vertexNormal),transformedBinormalNormal)<0.0?-1.0:1.0;
                            guestTangent=vec4(normalize(transformedTangent),handedness);
                        }
                        if (_flw_aFaceNormal.w>0.5) guestMidBlock=vec4((transformedCentre-flw_vertexPos.xyz)*64.0,_flw_aMidBlock.w);
                    """);
        }
        // For a normal within 0.999 of vertical, the fallback crosses the x axis instead of world
        // up, so normal (0,1,0) gives tangent (0,0,1) with handedness 1.
        source.append("""
                    if (dot(guestTangent.xyz,guestTangent.xyz)==0.0) {
                        vec3 axis=abs(flw_vertexNormal.y)<0.999?vec3(0.0,1.0,0.0):vec3(1.0,0.0,0.0);
                        guestTangent=vec4(normalize(cross(axis,flw_vertexNormal)),1.0);
                    }
                    _flw_vertexPosOriginRel=flw_vertexPos;
                    _flw_packVertex=flw_vertexPos+vec4(_flw_originRelToCameraRel,0.0);
                    flw_texCoord0=vec4(flw_vertexTexCoord,0.0,1.0);
                    flw_texCoord1=vec4(flw_vertexLight*256.0,0.0,1.0);
                    flw_texCoord2=vec4(vec2(flw_vertexOverlay),0.0,1.0);
                    flw_texCoord3=vec4(0.0,0.0,0.0,1.0);
                    flw_texCoord4=flw_texCoord3;
                    flw_texCoord5=flw_texCoord3;
                    flw_texCoord6=flw_texCoord3;
                    flw_texCoord7=flw_texCoord3;
                """);
        // A non-negative override x replaces the entity ids from the vertex attribute and also
        // supplies the mid-block w.
        source.append("ivec4 materialIds=_flw_aIrisEntity;\n" +
                "if (_flw_overrideMaterial.x>=0) {\n" +
                "    materialIds.xyz=_flw_overrideMaterial.xyz;\n" +
                "    guestMidBlock.w=float(_flw_overrideMaterial.w);\n" +
                "}\n");
        input(source, inputs, "mc_Entity", "vec4(materialIds)");
        if (inputs.containsKey("iris_Entity")) input(source, inputs, "iris_Entity", "vec4(materialIds)");
        input(source, inputs, "at_tangent", "(guestTangent*" + GuestRendering.tangentScale() + ")");
        input(source, inputs, "mc_midTexCoord", "vec4(guestMidUv,0.0,1.0)");
        input(source, inputs, "at_midBlock", "guestMidBlock");
        if (contractVaryings != null) source.append("clrwl_vertexTangent=guestTangent;\n");
        // Runs after the pack inputs and replaces texCoord0 with UVs projected from the
        // origin-relative position.
        if (crumbling) source.append("""
                    vec2 faceUv=_flw_crumblingUv(_flw_vertexPosOriginRel.xyz,flw_vertexNormal);
                    flw_texCoord0=vec4(faceUv,0.0,1.0);
                """);
        String result = source.append("_flw_shader_main();\n}\n").toString();
        // GL_VERTEX_SHADER marks this as a vertex shader, so varyings and attributes are adapted
        // to the declared GLSL version.
        return ShaderCompatibility.normalize(result, GL20.GL_VERTEX_SHADER);
    }

    /**
     * Converts value to the declared type (vec4 when the name is absent) with a swizzle, so a vec2
     * mc_Entity gives mc_Entity=vec2(vec4(materialIds).xy). Any other type, such as mat4, throws
     * IllegalStateException.
     */
    public static void input(StringBuilder source, Map<String, String> inputs, String name, String value) {
        String type = inputs.getOrDefault(name, "vec4");
        String swizzle = switch (type) {
            case "float", "int", "uint" -> ".x";
            case "vec2", "ivec2", "uvec2" -> ".xy";
            case "vec3", "ivec3", "uvec3" -> ".xyz";
            case "vec4", "ivec4", "uvec4" -> "";
            default -> throw new IllegalStateException("Unsupported shader input type " + type);
        };
        source.append(name).append('=').append(type).append('(').append(value).append(swizzle).append(");\n");
    }
}
