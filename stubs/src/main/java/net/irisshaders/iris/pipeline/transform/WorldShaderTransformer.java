// Stand-in for Iris's WorldShaderTransformer: matches a patched vertex stage's inputs to the vertex formats' elements (by name, or va + name), and prepares world programs' stages.
package net.irisshaders.iris.pipeline.transform;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import java.util.*;
import java.util.regex.Pattern;

public final class WorldShaderTransformer {
	private static final Pattern INPUT = Pattern.compile("layout\\(location = (\\d+)\\)\\s*in\\s+(\\w+)\\s+(\\w+)\\s*;");

	private WorldShaderTransformer() {
	}

	/** The stages with the gbuffer matrices under their core names: gl_ModelViewMatrix and gl_ProjectionMatrix become modelViewMatrix and projectionMatrix. */
	public static Map<PatchShaderType, String> patchMatrices(Map<PatchShaderType, String> sources) {
		var patched = new EnumMap<PatchShaderType, String>(PatchShaderType.class);
		sources.forEach((stage, source) -> patched.put(stage, source.contains("gl_ModelViewMatrix") || source.contains("gl_ProjectionMatrix")
				? source.replaceFirst("(?m)^([ \\t]*#version[^\\n]*\\n)", "$1uniform mat4 modelViewMatrix;\nuniform mat4 projectionMatrix;\n")
						.replace("gl_ModelViewMatrix", "modelViewMatrix").replace("gl_ProjectionMatrix", "projectionMatrix")
				: source));
		return patched;
	}

	/** The inputs of the patched vertex stage, each at the element of its name, else at the fallback binding (zeroes). */
	public static List<Attribute> attributes(String vertexSource, List<VertexFormat> formats) {
		var attributes = new ArrayList<Attribute>();
		var input = INPUT.matcher(vertexSource);
		while (input.find()) {
			String name = input.group(3);
			Attribute attribute = null;
			for (int binding = 0; binding < formats.size() && attribute == null; binding++) {
				for (var element : formats.get(binding).getElements()) {
					if (element.name().equals(name) || ("va" + element.name()).equals(name)) {
						attribute = new Attribute(name, Integer.parseInt(input.group(1)), binding, element.offset(), element.format());
					}
				}
			}
			String type = input.group(2);
			attributes.add(attribute != null ? attribute : new Attribute(name, Integer.parseInt(input.group(1)), fallbackVertexBinding(formats), 0,
					type.startsWith("u") ? GpuFormat.R32_UINT : type.startsWith("i") ? GpuFormat.R32_SINT : GpuFormat.RGBA32_FLOAT));
		}
		return attributes;
	}

	/** The binding slot of inputs no format has: the one after the formats'. */
	public static int fallbackVertexBinding(List<VertexFormat> formats) {
		return formats.size();
	}

	/** A vertex input: its name and location, and the binding slot, offset and format it is read from. */
	public record Attribute(String name, int location, int binding, int offset, GpuFormat format) {
	}
}
