// Stand-in for Iris's TransformPatcher: turns a pack program's GLSL into what both devices compile (GLSL 450): loose uniforms gathered into the IrisUniforms block, every resource at the binding of its layout, interface variables at explicit locations, fragment outputs at their attachments.
package net.irisshaders.iris.pipeline.transform;

import java.util.*;
import java.util.function.Function;
import java.util.regex.*;

import net.irisshaders.iris.pipeline.GraphicsBackend;
import net.irisshaders.iris.pipeline.transform.vulkan.VulkanShaderPatcher;
import net.irisshaders.iris.samplers.ProgramResources;
import net.irisshaders.iris.targets.ColorAttachmentPlan;
import net.irisshaders.iris.uniforms.buffer.BufferUniformHolder;

/**
 * The pack's dialect: GLSL 330 or later (attribute/varying and texture2D are accepted), vertex
 * inputs vaPosition, vaColor, vaUV0, vaUV2 ... named after the vertex format's elements, outputs
 * as out variables or gl_FragData/gl_FragColor, chunkOffset for a terrain section's offset.
 */
public final class TransformPatcher {
	private static final Pattern VERSION = Pattern.compile("(?m)^[ \\t]*#version[^\\n]*");
	private static final Pattern EXTENSION = Pattern.compile("(?m)^[ \\t]*#extension[^\\n]*");
	private static final Pattern INTERFACE = Pattern.compile(
			"(?m)^[ \\t]*(?:layout\\s*\\(\\s*location\\s*=\\s*(\\d+)\\s*\\)\\s*)?((?:(?:flat|smooth|noperspective|centroid)\\s+)*)\\b(in|out)\\s+(\\w+)\\s+(\\w+)\\s*(\\[[^\\]]*\\])?\\s*;");
	private static final Pattern FRAG_DATA = Pattern.compile("\\bgl_FragData\\s*\\[\\s*(\\d+)\\s*\\]|\\bgl_FragColor\\b");

	private TransformPatcher() {
	}

	/** A program's stages as compiled, and their layout. */
	public record Patched(Map<PatchShaderType, String> sources, ShaderResourceLayout layout) {
	}

	/** Patches every stage; output maps fragment outputs (the i-th draw buffer) to attachments, null keeps their locations. */
	public static Patched patchProgram(String name, Map<PatchShaderType, String> sources, ProgramResources resources, BufferUniformHolder uniforms,
			ColorAttachmentPlan.Output output) {
		var layout = VulkanShaderPatcher.discover(sources).layout();
		boolean vulkan = GraphicsBackend.isVulkan();
		String set = vulkan ? "set = 0, " : "";
		var varyings = new HashMap<String, Integer>();
		int[] nextVarying = {0};
		var patched = new EnumMap<PatchShaderType, String>(PatchShaderType.class);
		for (var entry : new TreeMap<>(sources).entrySet()) {
			var stage = entry.getKey();
			var header = new StringBuilder("#version 450 core\n");
			String code = VulkanShaderPatcher.stripComments(entry.getValue());
			code = VERSION.matcher(code).replaceAll("");
			code = replace(EXTENSION, code, m -> {
				header.append(m.group().trim()).append('\n');
				return "";
			});
			code = code.replaceAll("\\btexture2D\\s*\\(", "texture(").replaceAll("\\battribute\\b", "in")
					.replaceAll("\\bvarying\\b", stage == PatchShaderType.VERTEX ? "out" : "in");
			if (vulkan) {
				code = code.replaceAll("\\bgl_VertexID\\b", "gl_VertexIndex").replaceAll("\\bgl_InstanceID\\b", "gl_InstanceIndex");
			}
			code = replace(VulkanShaderPatcher.BLOCK, code, m -> {
				var descriptor = layout.descriptor(m.group(4));
				String qualifiers = m.group(1) == null ? "" : m.group(1).replaceAll("binding\\s*=\\s*\\d+", "").replaceAll("^[\\s,]+|[\\s,]+$", "");
				qualifiers = qualifiers.isEmpty() ? m.group(3).equals("buffer") ? "std430" : "std140" : qualifiers.replaceAll(",\\s*,", ",");
				return "layout(" + qualifiers + ", " + set + "binding = " + descriptor.binding() + ") " + m.group(2) + m.group(3) + " " + m.group(4) + " {";
			});
			boolean[] block = {false};
			code = replace(VulkanShaderPatcher.UNIFORM, code, m -> {
				var declarations = new StringBuilder();
				String type = m.group(2);
				for (var member : VulkanShaderPatcher.names(m.group(3))) {
					if (VulkanShaderPatcher.isOpaque(type)) {
						String qualifiers = m.group(1) == null ? "" : m.group(1).replaceAll("binding\\s*=\\s*\\d+", "").trim() + ", ";
						declarations.append("layout(").append(qualifiers.equals(", ") ? "" : qualifiers).append(set).append("binding = ")
								.append(layout.descriptor(member).binding()).append(") uniform ").append(type).append(' ').append(member).append(";\n");
					} else if (member.equals("chunkOffset")) {
						header.append("layout(std140, ").append(set).append("binding = ").append(layout.descriptor(ShaderResourceLayout.CHUNK_BLOCK).binding())
								.append(") uniform ").append(ShaderResourceLayout.CHUNK_BLOCK).append(" { vec4 iris_SectionOffset; };\n#define chunkOffset (iris_SectionOffset.xyz)\n");
					} else if (!block[0]) {
						block[0] = true;
						header.append("layout(std140, ").append(set).append("binding = ").append(layout.descriptor(ShaderResourceLayout.UNIFORM_BLOCK).binding())
								.append(") uniform ").append(ShaderResourceLayout.UNIFORM_BLOCK).append(" {\n");
						layout.uniforms().forEach((uniform, uniformType) -> header.append('\t').append(uniformType).append(' ').append(uniform).append(";\n"));
						header.append("};\n");
					}
				}
				return declarations.toString();
			});
			if (stage == PatchShaderType.FRAGMENT) {
				var indices = new TreeSet<Integer>();
				code = replace(FRAG_DATA, code, m -> {
					int index = m.group(1) == null ? 0 : Integer.parseInt(m.group(1));
					indices.add(index);
					return "iris_FragData" + index;
				});
				for (int index : indices) {
					header.append("layout(location = ").append(output == null ? index : output.location(index)).append(") out vec4 iris_FragData").append(index).append(";\n");
				}
			}
			int[] counters = {0, 0};
			code = replace(INTERFACE, code, m -> {
				boolean in = m.group(3).equals("in");
				int location;
				if (stage == PatchShaderType.COMPUTE) {
					return m.group();
				} else if (stage == PatchShaderType.VERTEX && in) {
					location = m.group(1) != null ? Integer.parseInt(m.group(1)) : counters[0]++;
				} else if (stage == PatchShaderType.FRAGMENT && !in) {
					int index = m.group(1) != null ? Integer.parseInt(m.group(1)) : counters[1]++;
					location = output == null ? index : output.location(index);
				} else {
					location = varyings.computeIfAbsent(m.group(5), key -> {
						nextVarying[0] += m.group(4).startsWith("mat") ? m.group(4).charAt(3) - '0' : 1;
						return nextVarying[0] - (m.group(4).startsWith("mat") ? m.group(4).charAt(3) - '0' : 1);
					});
				}
				return "layout(location = " + location + ") " + m.group(2) + m.group(3) + " " + m.group(4) + " " + m.group(5)
						+ (m.group(6) == null ? "" : m.group(6)) + ";";
			});
			patched.put(stage, header + code);
		}
		return new Patched(patched, layout);
	}

	/** Each match replaced with what the function makes of it, taken literally. */
	static String replace(Pattern pattern, String text, Function<Matcher, String> replacement) {
		Matcher matcher = pattern.matcher(text);
		var result = new StringBuilder();
		while (matcher.find()) {
			matcher.appendReplacement(result, Matcher.quoteReplacement(replacement.apply(matcher)));
		}
		return matcher.appendTail(result).toString();
	}
}
