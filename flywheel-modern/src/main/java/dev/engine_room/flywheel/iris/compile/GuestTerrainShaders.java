/*
 * Rewrites a pack terrain program's vertex stage to read Sodium's compact region vertices, in the
 * same way as GuestShaders. Pack inputs become globals assigned from PACK, chunkOffset becomes a
 * global that the new main sets from the draw's region, and the pack's renamed main runs last. The
 * fragment stage gets the alpha test; buildOit also makes it an OIT producer. Tessellation stages
 * are not carried.
 */
package dev.engine_room.flywheel.iris.compile;

import java.util.LinkedHashMap;
import java.util.Map;

import net.irisshaders.iris.gl.blending.AlphaTest;
import net.irisshaders.iris.pipeline.GraphicsBackend;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.pipeline.transform.PatchShaderType;
import net.irisshaders.iris.shaderpack.programs.ProgramSource;

import org.jspecify.annotations.Nullable;

/**
 * Pack terrain programs fed by Sodium's compact region vertices: positions are region-local (1/256
 * blocks), and each indirect draw's base instance is the slot of its region in
 * {@code _flw_RegionInputBuf}, which gives chunkOffset relative to the camera.
 */
public final class GuestTerrainShaders {
	/**
	 * Position is divided by 256, so (512, 768, 256) becomes (2.0, 3.0, 1.0). vaUV2 takes the
	 * 4-bit fields at bits 4 to 7 and 8 to 11 of a_PosZFlags.y, each times 16, so 15 gives 240.
	 */
	private static final Map<String, String> PACK = Map.of("vaPosition", "vec4(vec3(a_PosXY, a_PosZFlags.x) / 256.0, 1.0)", "vaColor", "a_Color",
			"vaUV0", "vec4(vec2(a_TexCoord) / 65535.0, 0.0, 0.0)",
			"vaUV2", "vec4(float(a_PosZFlags.y >> 4 & 15u) * 16.0, float(a_PosZFlags.y >> 8 & 15u) * 16.0, 0.0, 0.0)",
			"vaNormal", "vec4(0.0, 1.0, 0.0, 0.0)", "mc_Entity", "vec4(-1.0)");
	/**
	 * The #define sends the pack's reads of chunkOffset to the global set in main.
	 */
	private static final String INPUTS = """
			layout(location = 0) in uvec2 a_PosXY;
			layout(location = 1) in uvec2 a_PosZFlags;
			layout(location = 2) in vec4 a_Color;
			layout(location = 3) in uvec2 a_TexCoord;
			layout(std430) readonly buffer _flw_RegionInputBuf { ivec4 _flw_regions[]; };
			uniform ivec3 _flw_sodiumCameraInt;
			uniform vec3 _flw_sodiumCameraFrac;
			vec3 _flw_chunkOffset;
			#define chunkOffset _flw_chunkOffset
			""";

	private GuestTerrainShaders() {
	}

	public static Stages build(IrisRenderingPipeline pipeline, ProgramSource source, AlphaTest alpha, boolean shadow) {
		var sources = source.getSources();
		return new Stages(vertex(sources.get(PatchShaderType.VERTEX)), sources.get(PatchShaderType.GEOMETRY),
				GuestShaders.alphaTest(sources.get(PatchShaderType.FRAGMENT), alpha));
	}

	/**
	 * The terrain program as producer of the spec's OIT pass; the pack's draw buffers are the spec's.
	 */
	public static Stages buildOit(IrisRenderingPipeline pipeline, ProgramSource source, AlphaTest alpha, int[] drawBuffers, GuestShaders.OitSpec spec) {
		var stages = build(pipeline, source, alpha, spec.shadow());
		// Only the fragment stage changes for the OIT pass.
		return new Stages(stages.vertex(), stages.geometry(), GuestOitCodegen.producer(stages.fragment(), spec));
	}

	private static String vertex(String pack) {
		var inputs = new LinkedHashMap<String, String>();
		var code = GuestShaders.replace(GuestShaders.IO.matcher(pack), m -> {
			if (!m.group(1).equals("in") && !m.group(1).equals("attribute")) return m.group();
			inputs.put(m.group(3), m.group(2));
			return m.group(2) + " " + m.group(3) + ";";
		});
		// The pack's chunkOffset uniform declaration is removed; the header's global supplies
		// chunkOffset instead.
		code = code.replaceAll("(?m)^[ \\t]*uniform\\s+vec3\\s+chunkOffset\\s*;", "");
		code = GuestShaders.MAIN.matcher(code).replaceFirst("void _flw_packMain()");
		var vulkan = GraphicsBackend.isVulkan();
		var main = new StringBuilder("void main() {\n\tivec4 region = _flw_regions[")
				.append(vulkan ? "gl_InstanceID" : "gl_BaseInstanceARB + gl_InstanceID")
				.append("];\n\t_flw_chunkOffset = vec3(region.xyz * 16 - _flw_sodiumCameraInt) - _flw_sodiumCameraFrac;\n");
		for (var input : inputs.entrySet())
			main.append('\t').append(input.getKey()).append(" = ").append(GuestShaders.convert(input.getValue(), PACK.getOrDefault(input.getKey(), "vec4(0.0)"))).append(";\n");
		main.append("\t_flw_packMain();\n}\n");
		// As in GuestShaders, the draw-parameters extension is required only on OpenGL.
		return GuestOitCodegen.insertHeader(code, (vulkan ? "" : "#extension GL_ARB_shader_draw_parameters : require\n") + INPUTS) + main;
	}

	public record Stages(String vertex, @Nullable String geometry, String fragment) {
	}
}
