/*
 * Builds a vertex shader that runs a shader pack's vertex code over terrain read from storage
 * buffers instead of vertex attributes. The pack source is preprocessed and rewritten, then placed
 * after a header, the draw-parameters extension, the pack's own extensions, a prelude built from
 * its variables, the terrain indirect library and a fallback material uniform. A generated main
 * decodes one vertex, fills the flw_ inputs, feeds declared pack attributes and calls
 * _flw_shader_main. Authored shaders also get contract varyings, the default material vertex
 * library, and material and tangent setup.
 */
package dev.engine_room.flywheel.backend.engine.shaderpack;

import dev.engine_room.flywheel.backend.engine.shaderpack.shader.GlslPreprocessor;
import dev.engine_room.flywheel.backend.engine.shaderpack.shader.GuestGlslRewriter;
import dev.engine_room.flywheel.backend.engine.shaderpack.shader.GuestShaderTemplates;
import dev.engine_room.flywheel.backend.engine.shaderpack.shader.GuestVertexWrapper;
import dev.engine_room.flywheel.backend.engine.shaderpack.shader.ShaderCompatibility;
import dev.engine_room.flywheel.lib.util.ResourceUtil;

import org.lwjgl.opengl.GL20;

final class GuestTerrainShaders {
	private GuestTerrainShaders() {}

	static String vertex(String packVsh, boolean authored) {
		var pack = GuestGlslRewriter.rewrite(GlslPreprocessor.preprocess(packVsh));
		var out = new StringBuilder(GuestShaderTemplates.HEADER).append("#extension GL_ARB_shader_draw_parameters : require\n");
		// Selects the alternate 14-word layout in main: midUv at words 8-9, tangent as four 16-bit
		// ints at 10-11 and material at 12-13, instead of material 8-9, midUv 10-11, packed
		// tangent 12 and midBlock 13.
		if (GuestHost.current().optifineLayout()) {
			out.append("#define _FLW_OPTIFINE_TERRAIN\n");
		}
		GuestShaderTemplates.copyExtensions(packVsh, out);
		// Contract varyings and the default material library are added only for authored shaders.
		String contractVaryings = authored ? GuestContractShaders.VARYINGS : null;
		out.append(GuestShaderTemplates.vertexPrelude(pack.variables(), contractVaryings))
				.append(GuestContractShaders.library(ResourceUtil.rl("shaderpack/terrain_indirect.glsl")))
				.append("uniform ivec2 _flw_terrainFallbackMaterial;\n");
		if (authored)
			out.append(GuestContractShaders.vertexLibrary(ResourceUtil.rl("material/default.vert")));
		// Each vertex starts at wordOffset + gl_VertexID * stride words: position floats at 0-2,
		// packed color at 3, texture coordinates at 4-5, and light at 6 as two 16-bit halves over
		// 256 (240 gives 0.9375). A normal is read at word 7 only for 14-word vertices.
		out.append(GuestShaderTemplates.stripPackDirectives(pack.source()))
				.append("""
						void main() {
						    TerrainDraw draw=_flw_terrainDraws[_flw_baseDraw+uint(_flw_drawId)];
						    uint stride=draw.strideWords&0xFFFFu;
						    uint word=draw.wordOffset+uint(gl_VertexID)*stride;
						    vec3 local=vec3(uintBitsToFloat(_flw_terrainVertices[word]),uintBitsToFloat(_flw_terrainVertices[word+1u]),uintBitsToFloat(_flw_terrainVertices[word+2u]));
						    // 1.12.2: preserve RenderChunk's modelview expansion around (-8,-8,-8).
						    if ((draw.strideWords&0x80000000u)==0u) local=(local+vec3(8.0))*1.000001-vec3(8.0);
						    flw_vertexPos=vec4(local+vec3(draw.x,draw.y,draw.z),1.0);
						    _flw_vertexPosOriginRel=flw_vertexPos;
						    flw_vertexId=uint(gl_VertexID);
						    _flw_packVertex=flw_vertexPos+vec4(_flw_originRelToCameraRel,0.0);
						    flw_vertexColor=unpackUnorm4x8(_flw_terrainVertices[word+3u]);
						    flw_vertexTexCoord=vec2(uintBitsToFloat(_flw_terrainVertices[word+4u]),uintBitsToFloat(_flw_terrainVertices[word+5u]));
						    uint light=_flw_terrainVertices[word+6u];
						    flw_vertexLight=vec2(light&65535u,light>>16u)/256.0;
						    flw_vertexOverlay=ivec2(0,10);
						    flw_vertexNormal=stride==14u?unpackSnorm4x8(_flw_terrainVertices[word+7u]).xyz:vec3(0,1,0);
						    vec4 material=vec4(_flw_terrainFallbackMaterial,0,0);
						    vec4 tangent=vec4(1,0,0,1);
						    vec2 midUv=flw_vertexTexCoord;
						    vec4 midBlock=vec4(0);
						    if(stride==14u) {
						        #ifdef _FLW_OPTIFINE_TERRAIN
						        midUv=vec2(uintBitsToFloat(_flw_terrainVertices[word+8u]),uintBitsToFloat(_flw_terrainVertices[word+9u]));
						        uint tangentLow=_flw_terrainVertices[word+10u],tangentHigh=_flw_terrainVertices[word+11u];
						        tangent=vec4(int(tangentLow<<16u)>>16,int(tangentLow)>>16,int(tangentHigh<<16u)>>16,int(tangentHigh)>>16);
						        uint low=_flw_terrainVertices[word+12u],high=_flw_terrainVertices[word+13u];
						        material=vec4(int(low<<16u)>>16,int(low)>>16,int(high<<16u)>>16,0);
						        #else
						        uint low=_flw_terrainVertices[word+8u],high=_flw_terrainVertices[word+9u];
						        material=vec4(int(low<<16u)>>16,int(low)>>16,int(high<<16u)>>16,int(high)>>16);
						        midUv=vec2(uintBitsToFloat(_flw_terrainVertices[word+10u]),uintBitsToFloat(_flw_terrainVertices[word+11u]));
						        tangent=unpackSnorm4x8(_flw_terrainVertices[word+12u]);
						        midBlock=round(unpackSnorm4x8(_flw_terrainVertices[word+13u])*127.0);
						        #endif
						    }
						    flw_texCoord0=vec4(flw_vertexTexCoord,0,1);
						    flw_texCoord1=vec4(flw_vertexLight*256.0,0,1);
						    flw_texCoord2=vec4(0,0,0,1);
						    flw_texCoord3=flw_texCoord2;flw_texCoord4=flw_texCoord2;flw_texCoord5=flw_texCoord2;flw_texCoord6=flw_texCoord2;flw_texCoord7=flw_texCoord2;
						""");
		// Only attributes the pack declares are wired, each to a value computed in main; both
		// entity attributes receive the material vector, and the default case covers at_midBlock.
		for (String name : new String[] { "mc_Entity", "iris_Entity", "at_tangent", "mc_midTexCoord", "at_midBlock" }) {
			if (pack.variables().containsKey(name))
				GuestVertexWrapper.input(out, pack.variables(), name, switch (name) { case "mc_Entity", "iris_Entity" -> "material"; case "at_tangent" -> "tangent"; case "mc_midTexCoord" -> "vec4(midUv,0,1)"; default -> "midBlock"; });
		}
		// The tangent is divided by the host's scale and the clip values are zeroed before the
		// pack's main runs.
		if (authored)
			out.append("_flw_unpackMaterialProperties(_flw_packedMaterial.y,flw_material);clrwl_vertexTangent=tangent/")
					.append(GuestHost.current().tangentScale()).append(";_flw_clipSlidPos=vec3(0);_flw_clipPlane=vec4(0);\n");
		// Closes main after calling the pack entry point and normalizes the text for the vertex
		// stage.
		return ShaderCompatibility.normalize(out.append("_flw_shader_main();\n}\n").toString(), GL20.GL_VERTEX_SHADER);
	}
}
