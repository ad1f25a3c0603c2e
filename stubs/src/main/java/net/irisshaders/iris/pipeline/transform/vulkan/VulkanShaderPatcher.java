// Stand-in for Iris's VulkanShaderPatcher: finds a program's resources in its GLSL (opaque uniforms, uniform and buffer blocks, loose uniforms) and numbers them densely, the same way on both devices.
package net.irisshaders.iris.pipeline.transform.vulkan;

import java.util.*;
import java.util.regex.*;

import net.irisshaders.iris.pipeline.transform.*;
import net.irisshaders.iris.pipeline.transform.ShaderResourceLayout.*;

public final class VulkanShaderPatcher {
	/** A uniform or buffer block's head: layout, memory qualifiers, keyword, name. */
	public static final Pattern BLOCK = Pattern.compile(
			"(?:layout\\s*\\(([^)]*)\\)\\s*)?((?:(?:readonly|writeonly|restrict|coherent|volatile)\\s+)*)\\b(uniform|buffer)\\s+(\\w+)\\s*\\{");
	/** A uniform declaration outside blocks: layout, type, names (with initializers). */
	public static final Pattern UNIFORM = Pattern.compile(
			"(?:layout\\s*\\(([^)]*)\\)\\s*)?\\buniform\\s+(?:(?:lowp|mediump|highp)\\s+)?(\\w+)\\s+([^;{]+);");
	private static final Pattern BINDING = Pattern.compile("binding\\s*=\\s*(\\d+)");

	private VulkanShaderPatcher() {
	}

	/** The sources (unchanged) with their layout: IrisUniforms first when there are loose uniforms, then the resources in order of appearance. */
	public static TransformPatcher.Patched discover(Map<PatchShaderType, String> sources) {
		var uniforms = new LinkedHashMap<String, String>();
		var found = new LinkedHashMap<String, Object[]>();
		for (var source : new TreeMap<>(sources).values()) {
			String code = stripComments(source);
			Matcher block = BLOCK.matcher(code);
			while (block.find()) {
				var layout = block.group(1) == null ? "" : block.group(1);
				var binding = BINDING.matcher(layout);
				found.putIfAbsent(block.group(4), new Object[] {block.group(3).equals("buffer") ? Kind.STORAGE : Kind.UNIFORM,
						layout.toUpperCase(), binding.find() ? Integer.parseInt(binding.group(1)) : -1});
			}
			Matcher uniform = UNIFORM.matcher(code);
			while (uniform.find()) {
				String type = uniform.group(2);
				for (var name : names(uniform.group(3))) {
					if (isOpaque(type)) {
						found.putIfAbsent(name, new Object[] {type.contains("image") ? Kind.IMAGE : Kind.SAMPLER, type.toUpperCase(), -1});
					} else if (name.equals("chunkOffset")) {
						found.putIfAbsent(ShaderResourceLayout.CHUNK_BLOCK, new Object[] {Kind.UNIFORM, "STD140", -1});
					} else {
						uniforms.putIfAbsent(name, type);
					}
				}
			}
		}
		var descriptors = new ArrayList<Descriptor>();
		if (!uniforms.isEmpty()) {
			descriptors.add(new Descriptor(ShaderResourceLayout.UNIFORM_BLOCK, "STD140", Kind.UNIFORM, 0, 0, -1));
		}
		found.forEach((name, d) -> descriptors.add(new Descriptor(name, (String) d[1], (Kind) d[0], 0, descriptors.size(), (int) d[2])));
		return new TransformPatcher.Patched(sources, new ShaderResourceLayout(List.copyOf(descriptors), uniforms));
	}

	public static boolean isOpaque(String type) {
		return type.contains("sampler") || type.contains("image");
	}

	/** The names of a declaration's members: "a, b = 1.0" gives a and b. */
	public static List<String> names(String members) {
		var names = new ArrayList<String>();
		for (var member : members.split(",")) {
			var name = member.split("=")[0].replaceAll("\\[.*", "").trim();
			if (name.matches("\\w+")) {
				names.add(name);
			}
		}
		return names;
	}

	/** The source without comments (line structure kept). */
	public static String stripComments(String source) {
		var matcher = Pattern.compile("//[^\\n]*|/\\*(?s:.*?)\\*/").matcher(source);
		return matcher.replaceAll(comment -> comment.group().startsWith("//") ? "" : comment.group().replaceAll("[^\\n]", ""));
	}
}
