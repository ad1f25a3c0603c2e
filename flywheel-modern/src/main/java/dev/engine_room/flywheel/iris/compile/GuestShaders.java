/*
 * Rewrites a pack program's GLSL, matched by regex, into stages that draw Flywheel instances.
 * build applies the alpha test to the fragment stage and, unless raw, wraps the vertex stage. The
 * pack's main is renamed _flw_packMain. A new main finds the instance's first word in
 * InstanceBuffer, runs each instance type's inlined vertex shader (built by typeCode), shifts the
 * position by the render origin, fills the pack's vertex inputs and then calls the pack's main.
 * IO, MAIN, convert and replace are shared with GuestTerrainShaders.
 */
package dev.engine_room.flywheel.iris.compile;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import dev.engine_room.flywheel.api.instance.InstanceType;
import dev.engine_room.flywheel.backend.engine.indirect.InstanceTypeIds;
import dev.engine_room.flywheel.lib.util.ShaderWarmupRegistry;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.irisshaders.iris.gl.blending.AlphaTest;
import net.irisshaders.iris.pipeline.GraphicsBackend;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.pipeline.transform.PatchShaderType;
import net.irisshaders.iris.shaderpack.programs.ProgramSource;
import net.minecraft.client.Minecraft;

import org.jspecify.annotations.Nullable;

/**
 * Builds guest stages: the pack program's vertex stage is fed by the instance type's vertex shader
 * ({@code <ns>:shaders/<path>.vsh}; its instance attributes decoded from {@code InstanceBuffer}, its
 * mesh attributes from the pool),
 * and for OIT passes the fragment stage becomes the pass's producer.
 */
public final class GuestShaders {
	/**
	 * Group 1 is the storage keyword, group 2 the type and group 3 the name. Only a single name
	 * followed directly by ';' matches, after an optional layout and any interpolation qualifiers.
	 */
	static final Pattern IO = Pattern.compile("(?m)^[ \\t]*(?:layout\\s*\\([^)]*\\)\\s*)?(?:(?:flat|smooth|noperspective|centroid)\\s+)*(in|out|attribute|varying)\\s+(\\w+)\\s+(\\w+)\\s*;");
	/**
	 * Matches both `void main()` and `void main(void)`; callers rename only the first match.
	 */
	static final Pattern MAIN = Pattern.compile("\\bvoid\\s+main\\s*\\(\\s*(?:void)?\\s*\\)");
	/**
	 * Group 1 is the type or block name; group 2 is either the braced block body with its ';' or a
	 * plain name with ';'.
	 */
	private static final Pattern UNIFORM = Pattern.compile("(?m)^[ \\t]*(?:layout\\s*\\([^)]*\\)\\s*)?uniform\\s+(\\w+)\\s*(\\{[^}]*}\\s*;|\\w+\\s*;)");
	private static final Pattern CHUNK_OFFSET = Pattern.compile("(?m)^[ \\t]*uniform\\s+vec3\\s+chunkOffset\\s*;");
	/** The mesh attributes of the game's vertex formats, as vec4s from the pool's bindings. */
	private static final Map<String, String> MESH = Map.of("Position", "vec4(_flw_aPosition, 1.0)", "Color", "_flw_aColor",
			"UV0", "vec4(_flw_aTexCoord, 0.0, 0.0)", "UV1", "vec4(_flw_aOverlay, 0.0, 0.0)", "UV2", "vec4(_flw_aLight, 0.0, 0.0)",
			"Normal", "vec4(_flw_aNormal, 0.0)");
	/** Pack vertex inputs, as vec4s; unknown inputs read zero. */
	private static final Map<String, String> PACK = Map.of("vaPosition", "vec4(_flw_pos, 1.0)", "vaColor", "_flw_color",
			"vaUV0", "vec4(_flw_uv0, 0.0, 0.0)", "vaUV1", "vec4(_flw_aOverlay, 0.0, 0.0)", "vaUV2", "vec4(_flw_aLight, 0.0, 0.0)",
			"vaNormal", "vec4(_flw_aNormal, 0.0)", "mc_Entity", "vec4(_flw_aIrisEntity, 0.0, 0.0)",
			"mc_midTexCoord", "vec4(_flw_aMidTexCoord, 0.0, 0.0)", "at_tangent", "_flw_aTangent", "at_midBlock", "_flw_aMidBlock * 64.0");
	/**
	 * Shared header of every rewritten vertex stage. _flw_byte reads little-endian bytes from the
	 * word array: with _flw_base 10 and offset 6, at is 46, so it reads word 11 from bit 16.
	 * _flw_signed sign-extends the low bytes*8 bits, so 0xFF read as one byte gives -1.
	 */
	private static final String INPUTS = """
			layout(location = 0) in vec3 _flw_aPosition;
			layout(location = 1) in vec4 _flw_aColor;
			layout(location = 2) in vec2 _flw_aTexCoord;
			layout(location = 3) in ivec2 _flw_aOverlay;
			layout(location = 4) in uvec2 _flw_aLight;
			layout(location = 5) in vec3 _flw_aNormal;
			layout(location = 6) in ivec2 _flw_aIrisEntity;
			layout(location = 7) in vec2 _flw_aMidTexCoord;
			layout(location = 8) in vec4 _flw_aTangent;
			layout(location = 9) in vec4 _flw_aMidBlock;
			layout(location = 10) in vec4 _flw_aFaceNormal;
			layout(std430) readonly buffer InstanceBuffer { uint _flw_instanceWords[]; };
			layout(std140) uniform _FlwRenderOrigin { ivec4 _flw_origin; };
			vec3 _flw_pos;
			vec4 _flw_color;
			vec2 _flw_uv0;
			uint _flw_base;
			uint _flw_byte(uint offset, uint bytes) {
				uint at = _flw_base * 4u + offset;
				return bitfieldExtract(_flw_instanceWords[at >> 2], int(at & 3u) * 8, int(bytes) * 8);
			}
			int _flw_signed(uint value, uint bytes) {
				return bitfieldExtract(int(value), 0, int(bytes) * 8);
			}
			""";

	private GuestShaders() {
	}

	/**
	 * @param raw keep the pack's vertex stage as it is
	 */
	public static Stages build(IrisRenderingPipeline pipeline, ProgramSource source, AlphaTest alpha, ProgramKey key, boolean authored,
			@Nullable OitSpec oit, boolean raw) {
		var sources = source.getSources();
		var vertex = sources.get(PatchShaderType.VERTEX);
		// The alpha test goes in first, so an OIT producer built below wraps the stage that
		// already discards.
		var fragment = alphaTest(sources.get(PatchShaderType.FRAGMENT), alpha);
		// With raw the pack's vertex stage is kept exactly as it is.
		if (!raw) vertex = vertex(vertex, key);
		// Only a forward pass replaces the fragment stage; a spec with a null pass (the composite)
		// leaves it.
		if (oit != null && oit.pass() != null) fragment = GuestOitCodegen.producer(fragment, oit);
		// Geometry and tessellation stages pass through unchanged and may be null.
		return new Stages(vertex, sources.get(PatchShaderType.GEOMETRY), sources.get(PatchShaderType.TESS_CONTROL),
				sources.get(PatchShaderType.TESS_EVAL), fragment);
	}

	/**
	 * The pack fragment stage with the alpha test on its first colour output (the output at
	 * location 0, else the first declared, else gl_FragData[0] or gl_FragColor): the pack's main
	 * runs, then a fragment whose alpha is below the reference is discarded; a reference of 0
	 * leaves the stage as it is.
	 */
	static String alphaTest(String fragment, AlphaTest alpha) {
		// A reference of 0 or below adds no test.
		if (alpha.reference() <= 0.0F) return fragment;
		String color = null;
		// Group 1 is read as the location (null when there is none) and group 2 as the output's
		// name.
		for (var out = GuestOitCodegen.OUT.matcher(fragment); out.find(); ) {
			if ("0".equals(out.group(1))) {
				color = out.group(2);
				break;
			}
			// The first output without a location is kept only until one at location 0 turns up.
			// With outputs at location 1, then unlocated b, then location 0 c, the test reads c.
			if (out.group(1) == null && color == null) color = out.group(2);
		}
		// With no matched output, gl_FragColor is used if the text mentions it, else
		// gl_FragData[0].
		if (color == null) color = fragment.contains("gl_FragColor") ? "gl_FragColor" : "gl_FragData[0]";
		// With reference 0.1 the appended main ends in `if (c.a < 0.1) discard;` after the pack's
		// renamed main has run.
		return MAIN.matcher(fragment).replaceFirst("void _flw_alphaTestedMain()") + "\nvoid main() {\n\t_flw_alphaTestedMain();\n\tif (" + color
				+ ".a < " + alpha.reference() + ") discard;\n}\n";
	}

	private static String vertex(String pack, ProgramKey key) {
		var inputs = new LinkedHashMap<String, String>();
		// Each in or attribute loses its layout and qualifiers and becomes a plain global that the
		// new main assigns. Its name and type are recorded in declaration order; outputs stay as
		// they are.
		var code = replace(IO.matcher(pack), m -> {
			if (m.group(1).equals("in") || m.group(1).equals("attribute")) {
				inputs.put(m.group(3), m.group(2));
				return m.group(2) + " " + m.group(3) + ";";
			}
			return m.group();
		});
		// chunkOffset becomes a zero constant, so the pack's additions of it leave positions as
		// the instance code set them.
		code = CHUNK_OFFSET.matcher(code).replaceAll("const vec3 chunkOffset = vec3(0.0);");
		code = MAIN.matcher(code).replaceFirst("void _flw_packMain()");
		var vulkan = GraphicsBackend.isVulkan();
		// On OpenGL the draw-parameters extension supplies gl_BaseInstanceARB, which is used
		// below; the Vulkan path uses gl_InstanceID alone.
		var head = new StringBuilder(vulkan ? "" : "#extension GL_ARB_shader_draw_parameters : require\n").append(INPUTS);
		// A key with a type compiles only that type; a key without one compiles every type in the
		// warmup registry.
		var types = key.type() != null ? List.<InstanceType<?>>of(key.type()) : ShaderWarmupRegistry.types();
		var instance = vulkan ? "uint(gl_InstanceID)" : "uint(gl_BaseInstanceARB + gl_InstanceID)";
		var main = new StringBuilder("void main() {\n");
		if (key.indirect()) {
			head.append("layout(std430) readonly buffer TargetBuffer { uint _flw_visible[]; };\n");
			// Each visible entry packs the base word in its low 24 bits and the type id in its
			// high 8. For example, 0x03000010 gives base 16 and type 3.
			main.append("\tuint visible = _flw_visible[").append(instance).append("];\n\t_flw_base = visible & 0xFFFFFFu;\n\tuint type = visible >> 24;\n");
		} else {
			// Direct draws take their first word from _flw_range.x.
			head.append("layout(std140) uniform _FlwGuestInstanceRange { ivec4 _flw_range; };\n");
		}
		// Shared across the types so that a uniform is declared only once in the stage.
		var declared = new HashSet<String>();
		for (var type : types) {
			int id = InstanceTypeIds.id(type);
			head.append(typeCode(type, id, declared));
			// Indirect draws run only the block whose id matches. Direct draws compute the base
			// from the range. For a 32-byte format (8 words), instance 2 with range.x 100 gives
			// base 116.
			main.append(key.indirect() ? "\tif (type == " + id + "u) {\n" : "\t{\n\t\t_flw_base = uint(_flw_range.x) + " + instance + " * "
					+ type.format().getVertexSize() / 4 + "u;\n").append("\t\t_flw_instance").append(id).append("();\n\t}\n");
		}
		// Runs after the instance code has set _flw_pos.
		main.append("\t_flw_pos -= vec3(_flw_origin.xyz);\n");
		for (var input : inputs.entrySet())
			main.append('\t').append(input.getKey()).append(" = ").append(convert(input.getValue(), PACK.getOrDefault(input.getKey(), "vec4(0.0)"))).append(";\n");
		main.append("\t_flw_packMain();\n}\n");
		// The header goes into the pack's code and the new main is appended at its end.
		return GuestOitCodegen.insertHeader(code, head.toString()) + main;
	}

	/**
	 * One instance type's vertex shader with its inputs and outputs as suffixed globals and its main as
	 * {@code _flw_instance<id>()}, which places the vertex and fills {@code _flw_pos} (relative to the
	 * camera), {@code _flw_color} and {@code _flw_uv0}. Uniforms declared by an earlier type are dropped.
	 */
	private static String typeCode(InstanceType<?> type, int id, Set<String> declared) {
		// The instance type's vertex shader is read as the .vsh resource under shaders/. A missing
		// resource throws IllegalStateException, and a read failure is rethrown unchecked.
		var file = type.vertexShader().withPath(path -> "shaders/" + path + ".vsh");
		String source;
		try {
			// #version and #extension lines are stripped because this text is spliced into the
			// pack's stage.
			source = Minecraft.getInstance().getResourceManager().getResource(file).orElseThrow(() -> new IllegalStateException("Missing shader " + file))
					.readAllAsString().replaceAll("(?m)^[ \\t]*#(version|extension)[^\\n]*", "");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		// The key is the name plus its body without whitespace. Set.add is false for a declaration
		// an earlier type already added, and that copy is removed.
		source = replace(UNIFORM.matcher(source), m -> declared.add(m.group(1) + m.group(2).replaceAll("\\s", "")) ? m.group() : "");
		for (var block : List.of("DynamicTransforms", "Projection", "Fog", "Globals"))
			source = source.replaceAll("\\buniform\\s+" + block + "\\b", "uniform iris_" + block);
		// The storage, type and name of each declaration are collected before the qualifiers are
		// stripped.
		var names = new ArrayList<String[]>();
		var matcher = IO.matcher(source);
		while (matcher.find()) names.add(new String[]{matcher.group(1), matcher.group(2), matcher.group(3)});
		source = replace(IO.matcher(source), m -> m.group(2) + " " + m.group(3) + ";");
		var setup = new StringBuilder();
		var elements = new LinkedHashMap<String, VertexFormat.Element>();
		// Inputs named like a format element are decoded from the instance words.
		for (var element : type.format().getElements()) elements.put(element.name(), element);
		// These defaults apply when the shader has no vertexColor or texCoord0 output.
		String color = "_flw_aColor", uv = "_flw_aTexCoord";
		for (var name : names) {
			var renamed = "_flw_t" + id + "_" + name[2];
			// Every whole-word use is renamed, so type 2's Color becomes _flw_t2_Color and cannot
			// clash with another type's.
			source = source.replaceAll("\\b" + name[2] + "\\b", Matcher.quoteReplacement(renamed));
			// Outputs need no setup; only vertexColor and texCoord0 are recorded, as the colour
			// and uv sources.
			if (name[0].equals("out") || name[0].equals("varying")) {
				if (name[2].equals("vertexColor")) color = renamed;
				if (name[2].equals("texCoord0")) uv = renamed;
				continue;
			}
			var element = elements.get(name[2]);
			// An input is decoded from the instance element, else taken from the mesh attribute,
			// else set to zero.
			setup.append('\t').append(renamed).append(" = ").append(element != null ? decode(name[1], element)
					: convert(name[1], MESH.getOrDefault(name[2], "vec4(0.0)"))).append(";\n");
		}
		// When both matrix names appear in the text, gl_Position is taken back through both
		// inverses; otherwise it is used as it is.
		var matrices = source.contains("ProjMat") && source.contains("ModelViewMat");
		source = MAIN.matcher(source).replaceFirst("void _flw_main" + id + "()");
		// The wrapper fills the inputs, runs the renamed main and divides by w into _flw_pos. A
		// renamed colour is widened with vec4(); uv is converted with vec2().
		return source + "\nvoid _flw_instance" + id + "() {\n" + setup + "\t_flw_main" + id + "();\n\tvec4 view = "
				+ (matrices ? "inverse(ModelViewMat) * inverse(ProjMat) * gl_Position" : "gl_Position") + ";\n\t_flw_pos = view.xyz / view.w;\n\t_flw_color = "
				+ (color.equals("_flw_aColor") ? color : "vec4(" + color + ")") + ";\n\t_flw_uv0 = vec2(" + uv + ");\n}\n";
	}

	/**
	 * An instance attribute read from its words in the type's format.
	 */
	private static String decode(String glslType, VertexFormat.Element element) {
		var format = element.format();
		// Only the components both sides have are read; for example, 4 UNORM_8 components into a
		// vec3 give 3 parts.
		int count = Math.min(format.componentCount(), components(glslType));
		var parts = new ArrayList<String>();
		for (int c = 0; c < count; c++) {
			var bytes = switch (format.componentType()) {
				case UNORM_8, SNORM_8, UINT_8, SINT_8 -> 1;
				case UNORM_16, SNORM_16, UINT_16, SINT_16, FLOAT_16 -> 2;
				default -> 4;
			};
			// Component c starts c*bytes past the element's offset within the instance.
			var raw = "_flw_byte(" + (element.offset() + c * bytes) + "u, " + bytes + "u)";
			parts.add(switch (format.componentType()) {
				case FLOAT_32 -> "uintBitsToFloat(" + raw + ")";
				case FLOAT_16 -> "unpackHalf2x16(" + raw + ").x";
				// UNORM divides by the largest value, so 8 bits give /255.0 and 16 bits give
				// /65535.0.
				case UNORM_8, UNORM_16 -> "float(" + raw + ") / " + ((1 << bytes * 8) - 1) + ".0";
				// SNORM divides by 127 or 32767 and clamps at -1.0, so -128 reads as -1.0.
				case SNORM_8, SNORM_16 -> "max(float(_flw_signed(" + raw + ", " + bytes + "u)) / " + ((1 << bytes * 8 - 1) - 1) + ".0, -1.0)";
				case SINT_8, SINT_16, SINT_32 -> "float(_flw_signed(" + raw + ", " + bytes + "u))";
				default -> "float(" + raw + ")";
			});
		}
		while (parts.size() < components(glslType)) parts.add("0.0");
		return glslType + "(" + String.join(", ", parts) + ")";
	}

	private static int components(String glslType) {
		var last = glslType.charAt(glslType.length() - 1);
		// vec3, ivec2 and uvec4 give their digit; float, int and mat types give 1.
		return glslType.contains("vec") && Character.isDigit(last) ? last - '0' : 1;
	}

	/**
	 * A vec4 expression as the type: vectors and scalars take its leading components.
	 */
	static String convert(String glslType, String vec4) {
		// Matrix types become identity matrices. Other types are built from the vec4, so
		// float(...) takes x and vec2(...) takes x and y.
		return glslType.startsWith("mat") ? glslType + "(1.0)" : glslType + "(" + vec4 + ")";
	}

	static String replace(Matcher matcher, java.util.function.Function<Matcher, String> replacement) {
		var result = new StringBuilder();
		while (matcher.find()) matcher.appendReplacement(result, Matcher.quoteReplacement(replacement.apply(matcher)));
		return matcher.appendTail(result).toString();
	}

	public record Stages(String vertex, @Nullable String geometry, @Nullable String tessControl, @Nullable String tessEval, String fragment) {
	}

	/**
	 * A forward OIT pass (null for the composite) of the pack's OIT settings over its draw buffers.
	 */
	public record OitSpec(@Nullable OitPass pass, ContractProperties.Oit oit, int[] buffers, boolean shadow) {
	}
}
