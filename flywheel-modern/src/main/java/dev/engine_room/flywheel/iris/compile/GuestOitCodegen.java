package dev.engine_room.flywheel.iris.compile;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * Generates forward wavelet OIT code. Each coefficient set of rank r stores 4 * 2^(r-1) Haar
 * scaling coefficients (depth bins of absorbance between the pixel's nearest and farthest
 * translucent depth), four per RGBA16F layer. A fragment's transmittance is exp(-absorbance in
 * front of it); its premultiplied colour, weighted by that, is accumulated per output slot, and
 * the composite resolves the weighted average over the total transmittance.
 */
public final class GuestOitCodegen {
	/**
	 * Matches only from the very start: any run of blank, // comment, #version or #extension
	 * lines, each ending in a newline. Inserting after them keeps #version the first directive, as
	 * GLSL requires.
	 */
	private static final Pattern HEADER = Pattern.compile("\\A(?:\\s*(?://[^\\n]*|#(?:version|extension)[^\\n]*)\\n)*");
	/**
	 * Group 1 is the explicit location, if any, and group 2 the output name.
	 */
	static final Pattern OUT = Pattern.compile("(?m)^[ \\t]*(?:layout\\s*\\(\\s*location\\s*=\\s*(\\d+)\\s*\\)\\s*)?out\\s+vec4\\s+(\\w+)\\s*;");
	private static final Pattern MAIN = Pattern.compile("\\bvoid\\s+main\\s*\\(\\s*(?:void)?\\s*\\)");
	/** The fragment's place from the nearest (0) to the farthest (1) translucent depth, with the distance from the nearest in %s. */
	private static final String DEPTH = """
			float _flw_oitDepth() {
				vec2 range = texelFetch(_flw_depthRange, ivec2(gl_FragCoord.xy), 0).xy;
				return clamp(%s / max(range.y + range.x, 1e-7), 0.0, 1.0);
			}
			""";
	private static final String LIBRARY = """
			float _flw_absorbance(float alpha) {
				return -log(max(1.0 - clamp(alpha, 0.0, 1.0), 1e-4));
			}
			vec4 _flw_bin(int channel) {
				return vec4(equal(ivec4(channel), ivec4(0, 1, 2, 3)));
			}
			vec4 _flw_before(int bin, int layer) {
				ivec4 index = ivec4(layer * 4) + ivec4(0, 1, 2, 3);
				return vec4(lessThan(index, ivec4(bin))) + 0.5 * vec4(equal(index, ivec4(bin)));
			}
			""";

	private GuestOitCodegen() {
	}

	/**
	 * Layers (RGBA targets) a coefficient set of the rank (1-3) takes.
	 */
	public static int layers(int rank) {
		if (rank < 1 || rank > 3) throw new IllegalArgumentException("OIT coefficient rank must be 1..3: " + rank);
		// Rank 1, 2 and 3 take 1, 2 and 4 layers, which is 4, 8 and 16 depth bins.
		return 1 << rank - 1;
	}

	/**
	 * Inserts code after the leading #version and #extension lines.
	 */
	static String insertHeader(String source, String code) {
		var header = HEADER.matcher(source);
		int end = header.find() ? header.end() : 0;
		return source.substring(0, end) + code + source.substring(end);
	}

	private static int set(GuestShaders.OitSpec spec, int slot) {
		// Slots past the last coefficient set share the last set; with two sets, slot 3 uses set
		// 1. With no sets this gives -1, so callers check for an empty ranks array first.
		return Math.min(slot, spec.oit().ranks().length - 1);
	}

	private static void samplers(StringBuilder out, GuestShaders.OitSpec spec) {
		var ranks = spec.oit().ranks();
		for (int set = 0; set < ranks.length; set++)
			for (int layer = 0; layer < layers(ranks[set]); layer++) out.append("uniform sampler2D _flw_coefficients").append(set).append('_').append(layer).append(";\n");
	}

	/**
	 * Absorbance in front of depth t of coefficient set s, as {@code float _flw_front<s>(float t, float own)}.
	 */
	private static void front(StringBuilder out, int[] ranks) {
		for (int set = 0; set < ranks.length; set++) {
			int layers = layers(ranks[set]);
			// The clamp keeps t = 1.0 in the last bin; with 8 bins, int(8.0) = 8 becomes 7.
			out.append("float _flw_front").append(set).append("(float t, float own) {\n\tint bin = min(int(t * ").append(layers * 4).append(".0), ")
					.append(layers * 4 - 1).append(");\n\tfloat sum = -0.5 * own;\n");
			for (int layer = 0; layer < layers; layer++)
				out.append("\tsum += dot(texelFetch(_flw_coefficients").append(set).append('_').append(layer)
						.append(", ivec2(gl_FragCoord.xy), 0), _flw_before(bin, ").append(layer).append("));\n");
			out.append("\treturn max(sum, 0.0);\n}\n");
		}
	}

	/**
	 * Turns a pack fragment stage into the producer of the spec's pass: the pack's main runs
	 * first with its outputs captured, then the pass writes its own targets in order.
	 */
	static String producer(String fragment, GuestShaders.OitSpec spec) {
		var outputs = new TreeMap<Integer, String>();
		var declared = new ArrayList<String>();
		var matcher = OUT.matcher(fragment);
		var body = new StringBuilder();
		while (matcher.find()) {
			if (matcher.group(1) != null) outputs.put(Integer.parseInt(matcher.group(1)), matcher.group(2));
			else declared.add(matcher.group(2));
			// Each out declaration becomes a plain global, so the pack's main writes into a
			// variable that the new main reads.
			matcher.appendReplacement(body, "vec4 " + matcher.group(2) + ";");
		}
		matcher.appendTail(body);
		// Outputs with no location fill the lowest indices from 0 that no explicit location took,
		// in declaration order.
		for (int i = 0; i < declared.size(); i++) outputs.putIfAbsent(i, declared.get(i));
		// Legacy gl_FragData and gl_FragColor writes go into the 8-entry _flw_out array.
		var code = body.toString().replaceAll("\\bgl_FragData\\s*\\[\\s*(\\d+)\\s*\\]", "_flw_out[$1]").replaceAll("\\bgl_FragColor\\b", "_flw_out[0]");
		code = MAIN.matcher(code).replaceFirst("void _flw_packMain()");
		List<String> slots = new ArrayList<>();
		// A slot with no matching declared output reads _flw_out[slot].
		for (int slot = 0; slot < spec.buffers().length; slot++) slots.add(outputs.getOrDefault(slot, "_flw_out[" + slot + "]"));
		var ranks = spec.oit().ranks();
		var head = new StringBuilder("vec4 _flw_out[8];\n");
		var tail = new StringBuilder("\n");
		var pass = spec.pass();
		if (pass != OitPass.DEPTH_RANGE) head.append("uniform sampler2D _flw_depthRange;\n");
		if (pass == OitPass.EVALUATE) samplers(head, spec);
		// Ranks {2, 3} in the coefficients pass give 2 + 4 = 6 targets.
		int targets = pass == OitPass.DEPTH_RANGE ? 1 : pass == OitPass.EVALUATE ? slots.size() : 0;
		if (pass == OitPass.COEFFICIENTS) for (int rank : ranks) targets += layers(rank);
		for (int i = 0; i < targets; i++) head.append("layout(location = ").append(i).append(") out vec4 _flw_oit").append(i).append(";\n");
		tail.append(pass == OitPass.DEPTH_RANGE ? "" : DEPTH.formatted(
				// the main pass's depth is reversed (the nearest is range.y), the shadow map's is not (the nearest is -range.x)
				spec.shadow() ? "(gl_FragCoord.z + range.x)" : "(range.y - gl_FragCoord.z)")).append(LIBRARY);
		if (pass == OitPass.EVALUATE) front(tail, ranks);
		tail.append("void main() {\n\t_flw_packMain();\n");
		switch (pass) {
			// Negated depth in x and plain depth in y: after a per-channel maximum, x holds minus
			// the smallest depth and y the largest, which is what _flw_oitDepth reads.
			case DEPTH_RANGE -> tail.append("\t_flw_oit0 = vec4(-gl_FragCoord.z, gl_FragCoord.z, 0.0, 0.0);\n");
			case COEFFICIENTS -> {
				tail.append("\tfloat t = _flw_oitDepth();\n");
				for (int set = 0, target = 0; set < ranks.length; set++) {
					int layers = layers(ranks[set]);
					// _flw_bin(bin - 4 * layer) is nonzero only in the layer that holds the bin.
					// Bin 6 on layer 1 gives (0, 0, 1, 0).
					tail.append("\t{\n\t\tint bin = min(int(t * ").append(layers * 4).append(".0), ").append(layers * 4 - 1)
							.append(");\n\t\tfloat a = _flw_absorbance(").append(slots.get(Math.min(set, slots.size() - 1))).append(".a);\n");
					for (int layer = 0; layer < layers; layer++, target++)
						tail.append("\t\t_flw_oit").append(target).append(" = _flw_bin(bin - ").append(layer * 4).append(") * a;\n");
					tail.append("\t}\n");
				}
			}
			case EVALUATE -> {
				tail.append("\tfloat t = _flw_oitDepth();\n");
				for (int slot = 0; slot < slots.size(); slot++) {
					var color = slots.get(slot);
					// With no coefficient sets every fragment has a transmittance of 1.
					var transmittance = ranks.length == 0 ? "1.0" : "exp(-_flw_front" + set(spec, slot) + "(t, _flw_absorbance(" + color + ".a)))";
					tail.append("\t_flw_oit").append(slot).append(" = vec4(").append(color).append(".rgb * ").append(color).append(".a, ")
							.append(color).append(".a) * ").append(transmittance).append(";\n");
				}
			}
		}
		tail.append("}\n");
		// The new declarations go after the pack's #version lines; the new main goes after all of
		// the pack's code.
		return insertHeader(code, head.toString()) + tail;
	}

	/**
	 * The full-screen resolve: each output slot gets its accumulated colour over its summed
	 * weight, with an alpha of one minus the total transmittance (blended source-over).
	 */
	public static String compositeFragment(GuestShaders.OitSpec spec) {
		var ranks = spec.oit().ranks();
		var out = new StringBuilder("#version 330 core\n");
		samplers(out, spec);
		for (int slot = 0; slot < spec.buffers().length; slot++)
			out.append("uniform sampler2D _flw_accumulate").append(slot).append(";\nlayout(location = ").append(slot).append(") out vec4 _flw_composite").append(slot).append(";\n");
		for (int set = 0; set < ranks.length; set++) {
			out.append("float _flw_total").append(set).append("() {\n\tfloat sum = 0.0;\n");
			for (int layer = 0; layer < layers(ranks[set]); layer++)
				out.append("\tsum += dot(texelFetch(_flw_coefficients").append(set).append('_').append(layer).append(", ivec2(gl_FragCoord.xy), 0), vec4(1.0));\n");
			out.append("\treturn sum;\n}\n");
		}
		out.append("void main() {\n");
		for (int slot = 0; slot < spec.buffers().length; slot++) {
			out.append("\t{\n\t\tvec4 sum = texelFetch(_flw_accumulate").append(slot).append(", ivec2(gl_FragCoord.xy), 0);\n\t\tfloat alpha = ")
					.append(ranks.length == 0 ? "clamp(sum.a, 0.0, 1.0)" : "1.0 - exp(-_flw_total" + set(spec, slot) + "())")
					.append(";\n\t\t_flw_composite").append(slot).append(" = vec4(sum.rgb / max(sum.a, 1e-5), alpha);\n\t}\n");
		}
		return out.append("}\n").toString();
	}
}
