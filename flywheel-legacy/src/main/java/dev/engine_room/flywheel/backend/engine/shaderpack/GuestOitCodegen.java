package dev.engine_room.flywheel.backend.engine.shaderpack;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

/**
 * GLSL for the shared wavelet OIT. Per pixel, translucent absorbance {@code -log(1 - alpha)} is a
 * sum of impulses along the depth range found in the first pass; the second pass projects each
 * impulse onto a Haar wavelet basis (1 scaling function and wavelet levels 0..rank, so 4, 8 or 16
 * coefficients in 1, 2 or 4 RGBA layers); the third pass weighs every fragment's colour by the
 * transmittance in front of it, integrated from those coefficients, and adds it up; the composite
 * normalises the sums and blends them over the world with coverage {@code 1 - exp(-total)}.
 * <p>
 * Depth-range texel: -nearest view distance, farthest view distance, -nearest window depth,
 * farthest window depth (see {@link GuestOitTargets}).
 */
final class GuestOitCodegen {
	/** A full-screen triangle from gl_VertexID, drawn with no vertex attributes. */
	static final String COMPOSITE_VERTEX = """
			#version 330 core
			void main() {
			    vec2 corner = vec2((gl_VertexID << 1) & 2, gl_VertexID & 2);
			    gl_Position = vec4(corner * 2.0 - 1.0, 0.0, 1.0);
			}
			""";

	/**
	 * The depth-range texel counts as covered only when its farthest distance is above -1e29; a
	 * texel at or below that means no translucent fragment reached the pixel. Absorbance clamps
	 * alpha to 0.9999 so the log stays finite, at most about 9.21. For Haar index 5, level is 4
	 * and u = 4t - 1, so t = 0.3 gives u = 0.2 and basis value 2. A whole wavelet integrates to
	 * zero, so the integral is nonzero only inside its support and peaks at u = 0.5 with 0.5 /
	 * sqrt(scale). Position jitter spans one finest interval, for example ±1/32 with 16
	 * coefficients. The clamp below 1 keeps the farthest fragment inside the last interval. In the
	 * transmittance, the own impulse is spread over its finest interval, so with 8 coefficients
	 * and t = 0.3 the fraction fract(2.4) = 0.4 of it is removed.
	 */
	private static final String LIBRARY = """
			uniform sampler2D _flw_depthRange;
			uniform sampler2D _flw_blueNoise;

			vec4 _flw_oitRange(ivec2 pixel) {
			    return texelFetch(_flw_depthRange, pixel, 0);
			}

			bool _flw_oitCovered(vec4 range) {
			    return range.y > -1.0e29;
			}

			float _flw_oitNoise(ivec2 pixel) {
			    ivec2 size = textureSize(_flw_blueNoise, 0);
			    return texelFetch(_flw_blueNoise, pixel % max(size, ivec2(1)), 0).r;
			}

			float _flw_oitAbsorbance(float alpha) {
			    return -log(1.0 - clamp(alpha, 0.0, 0.9999));
			}

			// Position of a view distance within the pixel's depth range, in [0, 1), jittered by blue
			// noise over one finest interval so interval edges do not band.
			float _flw_oitPosition(float distance, vec4 range, int count, ivec2 pixel) {
			    float nearest = -range.x;
			    float t = (distance - nearest) / max(range.y - nearest, 1.0e-6);
			    t += (_flw_oitNoise(pixel) - 0.5) / float(count);
			    return clamp(t, 0.0, 0.999999);
			}

			// Haar function index i > 0 is level j, shift k with i = 2^j + k; returns 2^j t - k.
			float _flw_oitHaarLocal(int index, float t, out float scale) {
			    int level = 1;
			    while (level * 2 <= index) {
			        level *= 2;
			    }
			    scale = float(level);
			    return t * scale - float(index - level);
			}

			float _flw_oitHaarBasis(int index, float t) {
			    if (index == 0) {
			        return 1.0;
			    }
			    float scale;
			    float u = _flw_oitHaarLocal(index, t, scale);
			    if (u < 0.0 || u >= 1.0) {
			        return 0.0;
			    }
			    return sqrt(scale) * (u < 0.5 ? 1.0 : -1.0);
			}

			// Integral of basis function index over [0, t].
			float _flw_oitHaarIntegral(int index, float t) {
			    if (index == 0) {
			        return t;
			    }
			    float scale;
			    float u = _flw_oitHaarLocal(index, t, scale);
			    if (u <= 0.0 || u >= 1.0) {
			        return 0.0;
			    }
			    return (u < 0.5 ? u : 1.0 - u) / sqrt(scale);
			}

			// Coefficients 4 * layer .. 4 * layer + 3 of an impulse of the given absorbance at t.
			vec4 _flw_oitProject(int layer, float absorbance, float t) {
			    vec4 result;
			    for (int c = 0; c < 4; c++) {
			        result[c] = absorbance * _flw_oitHaarBasis(layer * 4 + c, t);
			    }
			    return result;
			}

			// Transmittance in front of t: the optical depth integrated from the coefficients, less the
			// part of the fragment's own impulse that the finest interval smears in front of it.
			float _flw_oitTransmittance(sampler2DArray coefficients, int layers, ivec2 pixel, float t, float own) {
			    float depth = 0.0;
			    for (int layer = 0; layer < layers; layer++) {
			        vec4 values = texelFetch(coefficients, ivec3(pixel, layer), 0);
			        for (int c = 0; c < 4; c++) {
			            depth += values[c] * _flw_oitHaarIntegral(layer * 4 + c, t);
			        }
			    }
			    depth -= own * fract(t * float(layers * 4));
			    return exp(-max(depth, 0.0));
			}

			// The scaling coefficient is the pixel's whole absorbance.
			float _flw_oitTotalTransmittance(sampler2DArray coefficients, ivec2 pixel) {
			    return exp(-max(texelFetch(coefficients, ivec3(pixel, 0), 0).x, 0.0));
			}
			""";

	private GuestOitCodegen() {
	}

	/** RGBA layers of one coefficient set of the given rank. */
	static int layers(int rank) {
		return GuestOitTargets.layers(rank);
	}

	/** Samplers and functions shared by the producers and the composite; appended after the pack's code. */
	static String library() {
		return LIBRARY;
	}

	/**
	 * The entry point of a guest OIT fragment for one pass: it calls the pack's renamed main once,
	 * then writes that pass's targets from the captured outputs. {@code outputs} maps the pack's
	 * output locations (indices into {@code spec.drawBuffers()}) to the expressions holding them.
	 * The code after the call relies on {@code _flw_oitViewZ}, which GuestShaders inserts there.
	 */
	static String producer(GuestShaders.OitSpec spec, Int2ObjectMap<String> outputs) {
		var contract = spec.oit();
		int[] buffers = contract.drawBuffers();
		int[] ranks = contract.ranks();
		var declarations = new StringBuilder();
		var body = new StringBuilder();
		body.append("    _flw_irisMain();\n");
		body.append("    ivec2 _flw_oitPixel = ivec2(gl_FragCoord.xy);\n");
		body.append("    float _flw_oitDistance = -_flw_oitViewZ;\n");
		switch (spec.pass()) {
			case DEPTH_RANGE -> {
				declarations.append("layout(location = 0) out vec4 _flw_oitOut0;\n");
				// Near terms are negated so that keeping the largest value per channel gives the
				// nearest in x and z and the farthest in y and w, matching the texel layout.
				body.append("    _flw_oitOut0 = vec4(-_flw_oitDistance, _flw_oitDistance, -gl_FragCoord.z, gl_FragCoord.z);\n");
			}
			case COEFFICIENTS -> {
				body.append("    vec4 _flw_oitRangeValue = _flw_oitRange(_flw_oitPixel);\n");
				// Attachment locations run on across sets. Ranks needing 2 and 1 layers give
				// locations 0 and 1 for set 0 and location 2 for set 1.
				int attachment = 0;
				for (int set = 0; set < ranks.length; set++) {
					int layers = layers(ranks[set]);
					// A set that no output uses gets alpha 0.0, so absorbance 0 and all-zero
					// coefficients.
					String alpha = setAlpha(spec, outputs, set);
					// The coefficient count here must equal the one used in the EVALUATE pass, so
					// that a fragment gets the same jittered t in both passes and its own-impulse
					// correction lines up.
					body.append("    float _flw_oitT").append(set).append(" = _flw_oitPosition(_flw_oitDistance, _flw_oitRangeValue, ")
							.append(layers * 4).append(", _flw_oitPixel);\n");
					body.append("    float _flw_oitA").append(set).append(" = _flw_oitAbsorbance(").append(alpha).append(");\n");
					for (int layer = 0; layer < layers; layer++, attachment++) {
						declarations.append("layout(location = ").append(attachment).append(") out vec4 _flw_oitOut").append(attachment).append(";\n");
						body.append("    _flw_oitOut").append(attachment).append(" = _flw_oitProject(").append(layer).append(", _flw_oitA")
								.append(set).append(", _flw_oitT").append(set).append(");\n");
					}
				}
			}
			case EVALUATE -> {
				body.append("    vec4 _flw_oitRangeValue = _flw_oitRange(_flw_oitPixel);\n");
				for (int set = 0; set < ranks.length; set++) {
					declarations.append("uniform sampler2DArray _flw_coefficients").append(set).append(";\n");
					body.append("    float _flw_oitT").append(set).append(" = _flw_oitPosition(_flw_oitDistance, _flw_oitRangeValue, ")
							.append(layers(ranks[set]) * 4).append(", _flw_oitPixel);\n");
				}
				for (int slot = 0; slot < buffers.length; slot++) {
					var accumulate = contract.accumulate(buffers[slot]);
					declarations.append("layout(location = ").append(slot).append(") out vec4 _flw_oitOut").append(slot).append(";\n");
					String color = "_flw_oitColor" + slot;
					body.append("    vec4 ").append(color).append(" = ").append(output(spec, outputs, buffers[slot])).append(";\n");
					if (accumulate.clampInput()) {
						body.append("    ").append(color).append(" = clamp(").append(color).append(", 0.0, 1.0);\n");
					}
					// range.z holds the negated nearest window depth. The 1e-7 tolerance lets the
					// nearest fragment match despite rounding.
					if (accumulate.coefficient() == GuestOitContract.FRONTMOST) {
						// Only the nearest fragment of the pixel writes a frontmost output.
						body.append("    _flw_oitOut").append(slot).append(" = gl_FragCoord.z <= -_flw_oitRangeValue.z + 1.0e-7 ? ")
								.append(color).append(" : vec4(0.0);\n");
					} else {
						int set = accumulate.coefficient();
						String transmittance = "_flw_oitTransmittance(_flw_coefficients" + set + ", " + layers(ranks[set])
								+ ", _flw_oitPixel, _flw_oitT" + set + ", _flw_oitAbsorbance(" + color + ".a))";
						// Straight colour is turned into (rgb * a, a), so rgb sums and their
						// weights accumulate together.
						String weighted = accumulate.premultiplied() ? color
								: "vec4(" + color + ".rgb * " + color + ".a, " + color + ".a)";
						body.append("    _flw_oitOut").append(slot).append(" = ").append(weighted).append(" * ").append(transmittance).append(";\n");
					}
				}
			}
		}
		// Output and sampler declarations must come before main, where the generated body refers
		// to them.
		return declarations + "void main() {\n" + body + "}\n";
	}

	/** The expression of the pack output that feeds the given draw buffer, or transparent black. */
	private static String output(GuestShaders.OitSpec spec, Int2ObjectMap<String> outputs, int buffer) {
		int[] locations = spec.drawBuffers();
		for (int location = 0; location < locations.length; location++) {
			// When several locations feed the same buffer, the lowest location with a captured
			// output wins.
			if (locations[location] == buffer && outputs.containsKey(location)) {
				return "(" + outputs.get(location) + ")";
			}
		}
		return "vec4(0.0)";
	}

	/** Opacity of a coefficient set: the alpha of the first output using it, else none. */
	private static String setAlpha(GuestShaders.OitSpec spec, Int2ObjectMap<String> outputs, int set) {
		var contract = spec.oit();
		for (int buffer : contract.drawBuffers()) {
			var accumulate = contract.accumulate(buffer);
			if (accumulate.coefficient() == set) {
				String color = output(spec, outputs, buffer);
				return accumulate.clampInput() ? "clamp(" + color + ".a, 0.0, 1.0)" : color + ".a";
			}
		}
		return "0.0";
	}

	/**
	 * Resolves the accumulated outputs over the world framebuffer's draw buffers (slot order of
	 * the contract). Pixels no translucent fragment reached are discarded; the native blend of each
	 * slot then composites {@code (colour, coverage)}, premultiplied where the slot expects it.
	 */
	static String compositeFragment(GuestShaders.OitSpec spec) {
		var contract = spec.oit();
		int[] buffers = contract.drawBuffers();
		int[] ranks = contract.ranks();
		var source = new StringBuilder("#version 330 core\n");
		source.append("uniform vec2 _flw_oitViewportOrigin;\n");
		source.append(LIBRARY);
		for (int set = 0; set < ranks.length; set++) {
			source.append("uniform sampler2DArray _flw_coefficients").append(set).append(";\n");
		}
		for (int slot = 0; slot < buffers.length; slot++) {
			source.append("uniform sampler2D _flw_accumulate").append(slot).append(";\n");
			source.append("layout(location = ").append(slot).append(") out vec4 _flw_oitOut").append(slot).append(";\n");
		}
		source.append("void main() {\n");
		// The targets are indexed from the viewport origin, while gl_FragCoord is in window space.
		source.append("    ivec2 pixel = ivec2(gl_FragCoord.xy - _flw_oitViewportOrigin);\n");
		// A discarded pixel leaves the world framebuffer untouched under every slot's blend.
		source.append("    if (!_flw_oitCovered(_flw_oitRange(pixel))) {\n        discard;\n    }\n");
		// Total absorbance 0.693 gives transmittance 0.5 and coverage 0.5.
		for (int set = 0; set < ranks.length; set++) {
			source.append("    float coverage").append(set).append(" = 1.0 - _flw_oitTotalTransmittance(_flw_coefficients")
					.append(set).append(", pixel);\n");
		}
		for (int slot = 0; slot < buffers.length; slot++) {
			var accumulate = contract.accumulate(buffers[slot]);
			source.append("    vec4 sum").append(slot).append(" = texelFetch(_flw_accumulate").append(slot).append(", pixel, 0);\n");
			// Frontmost sums come from a single fragment, so they pass through without
			// normalisation or coverage.
			if (accumulate.coefficient() == GuestOitContract.FRONTMOST) {
				source.append("    _flw_oitOut").append(slot).append(" = sum").append(slot).append(";\n");
				continue;
			}
			String coverage = "coverage" + accumulate.coefficient();
			// The weighted sum of premultiplied colours, normalised by its summed weights.
			source.append("    vec3 color").append(slot).append(" = sum").append(slot).append(".rgb / max(sum").append(slot)
					.append(".a, 1.0e-6);\n");
			source.append("    _flw_oitOut").append(slot).append(" = ").append(accumulate.premultiplied()
					? "vec4(color" + slot + " * " + coverage + ", " + coverage + ")"
					: "vec4(color" + slot + ", " + coverage + ")").append(";\n");
		}
		source.append("}\n");
		return source.toString();
	}

	/**
	 * Writes the nearest translucent window depth into the world depth, and nothing where no
	 * translucent fragment was drawn.
	 */
	static String depthFragment() {
		return """
				#version 330 core
				uniform vec2 _flw_oitViewportOrigin;
				uniform sampler2D _flw_depthRange;
				void main() {
				    vec4 range = texelFetch(_flw_depthRange, ivec2(gl_FragCoord.xy - _flw_oitViewportOrigin), 0);
				    if (range.y <= -1.0e29 || -range.z >= 1.0) {
				        discard;
				    }
				    gl_FragDepth = -range.z;
				}
				""";
	}
}
