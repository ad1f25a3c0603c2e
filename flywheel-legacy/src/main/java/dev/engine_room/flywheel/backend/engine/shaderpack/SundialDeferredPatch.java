package dev.engine_room.flywheel.backend.engine.shaderpack;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Compile-time source patches of the deferred profiles that share the 0/1/2 capture layout
 * (Sundial, and SEUS through the same helpers): translucent fragments append their outputs to
 * per-pixel node lists (layer_capture.glsl), and the replayed composites skip pixels that have no
 * fragment in the far layer being replayed.
 */
final class SundialDeferredPatch {
	/** Light heads of Sundial (bufferObject.5). */
	static final int LIGHT_HEADS = 5;
	/**
	 * Only horizontal whitespace is allowed inside the match, so it stays on one line; the rest of
	 * the line and its newline are consumed, so the insert point starts on the next line.
	 */
	private static final Pattern VERSION = Pattern.compile("(?m)^\\h*#\\h*version\\h+(\\d+)[^\\n]*\\n?");
	private static final Pattern EXTENSION = Pattern.compile("(?m)^\\h*#\\h*extension[^\\n]*\\n?");
	/**
	 * A prototype "void main();" also matches, and renameMain then counts it as a second main.
	 */
	private static final Pattern MAIN = Pattern.compile("\\bvoid\\s+main\\s*\\(\\s*(?:void\\s*)?\\)");
	/**
	 * Only a single-digit literal index is seen; gl_FragData indexed by a variable is not.
	 */
	private static final Pattern FRAG_DATA = Pattern.compile("\\bgl_FragData\\s*\\[\\s*(\\d)\\s*\\]");
	/**
	 * Only vec4 outputs declared at the start of a line, one name per declaration, are found.
	 */
	private static final Pattern OUTPUT = Pattern.compile("(?m)^\\h*(?:layout\\s*\\(\\s*location\\s*=\\s*(\\d+)\\s*\\)\\s*)?out\\s+vec4\\s+(\\w+)\\s*;");

	private SundialDeferredPatch() {
	}

	/** Contract fragments of the opaque gbuffers see the deferred profile through a define. */
	static String opaqueContract(String source) {
		return GuestPackPatches.define(source, "CRANKSHAFT_DEFERRED_OPAQUE");
	}

	/** The pack's translucent material fragments are captured into the node lists. */
	static String capture(String source) {
		// light is false here, so header gets -1 and no light-heads define is emitted even though
		// LIGHT_HEADS is passed.
		return capture(source, SundialReplayResources.STORAGE, LIGHT_HEADS, false, false);
	}

	/** Light fragments go to the light lists; additive ones are flagged so replay adds them. */
	static String captureLight(String source, boolean additive) {
		return capture(source, SundialReplayResources.STORAGE, LIGHT_HEADS, true, additive);
	}

	/**
	 * composite (pass 0) runs before the replayed stages and only sees the replay uniforms and
	 * lists; the replayed passes 1 to 6 skip far-layer pixels without a fragment.
	 */
	static String composite(int pass, String source) {
		// Pass 0 keeps its own main; only the header is added, light-heads define included.
		return pass == 0
				? header(source, SundialReplayResources.STORAGE, LIGHT_HEADS, false)
				: guardLayer(source, SundialReplayResources.STORAGE, LIGHT_HEADS, false);
	}

	/**
	 * Renames the pack's main and appends one that runs it and then, while capture is active,
	 * appends the fragment's first four outputs to the pixel's node list (or its light list).
	 */
	static String capture(String source, DeferredReplayPlan.Storage storage, int lightHeads, boolean light, boolean additive) {
		// Outputs are read from the pack's source before any text is added to it.
		var outputs = outputs(source);
		// The native main runs first, so the captured values are its final outputs; with
		// flw_oitActive zero the fragment behaves as the pack wrote it.
		var body = new StringBuilder("\nvoid main() {\n\t_flw_nativeMain();\n\tif (flw_oitActive != 0) {\n\t\t");
		body.append(light ? "flw_layerCaptureLight(" : "flw_layerCapture(");
		for (int i = 0; i < 4; i++) {
			body.append(outputs[i]).append(", ");
		}
		body.append(additive ? "true" : "false").append(");\n\t}\n}\n");
		// renameMain also scans the appended layer_capture.glsl, so a main there would count as a
		// second one and throw.
		return renameMain(header(source, storage, light ? lightHeads : -1, false)) + body;
	}

	/**
	 * Far layers are replayed only where the pixel holds that layer; elsewhere the stage keeps the
	 * native result it wrote for the frame. Compute stages test their invocation's pixel.
	 */
	static String guardLayer(String source, DeferredReplayPlan.Storage storage, int lightHeads, boolean compute) {
		var pixel = compute ? "ivec2(gl_GlobalInvocationID.xy)" : "ivec2(gl_FragCoord.xy)";
		// Compute shaders cannot discard, so they return from main instead.
		var exit = compute ? "return" : "discard";
		// When flw_oitReplaying or flw_oitFarLayer is zero, the native main always runs.
		return renameMain(header(source, storage, lightHeads, compute)) + "\nvoid main() {\n"
				+ "\tif (flw_oitReplaying != 0 && flw_oitFarLayer != 0 && !flw_layerPresent(" + pixel + ", uint(flw_oitLayerIndex))) {\n"
				+ "\t\t" + exit + ";\n\t}\n\t_flw_nativeMain();\n}\n";
	}

	/**
	 * Puts the extensions the lists need after the version and extension lines (raising versions
	 * below 150 to 150 compatibility, the first with storage blocks), and appends the binding
	 * defines, the replay uniforms the source does not declare and layer_capture.glsl at the end,
	 * after every declaration of the pack. Compute sources get the list lookups only.
	 */
	static String header(String source, DeferredReplayPlan.Storage storage, int lightHeads, boolean compute) {
		// A source already containing FlwLayerNodes is returned as is: no version change,
		// extensions, defines or uniforms are added.
		if (source.contains("FlwLayerNodes")) {
			return source;
		}
		var version = VERSION.matcher(source);
		int insert = 0;
		// Without a leading version line the source counts as 110, so it always gets 150
		// compatibility.
		int number = 110;
		var prefix = "";
		// The version line counts only when nothing but comments and whitespace comes before it.
		if (version.find() && source.substring(0, version.start()).replaceAll("(?s)/\\*.*?\\*/|//[^\\n]*", "").isBlank()) {
			insert = version.end();
			number = Integer.parseInt(version.group(1));
			// Comments before the version line are dropped so that the version line stays first
			// for later define insertions.
			prefix = number < 150 ? "#version 150 compatibility\n" : source.substring(version.start(), insert);
		} else if (number < 150) {
			prefix = "#version 150 compatibility\n";
		}
		// Extension lines directly after the version stay ahead of the added ones; the run stops
		// at the first other line, blank lines included.
		var extensions = EXTENSION.matcher(source);
		extensions.region(insert, source.length());
		while (extensions.lookingAt()) {
			prefix += source.substring(insert, extensions.end());
			insert = extensions.end();
			extensions.region(insert, source.length());
		}
		// A version line at the very end of the file has no newline of its own.
		if (!prefix.endsWith("\n") && !prefix.isEmpty()) {
			prefix += "\n";
		}
		// From 430 on, all three features are core, so no extension lines are added.
		if (number < 430) {
			prefix += "#extension GL_ARB_shader_storage_buffer_object : enable\n"
					+ "#extension GL_ARB_shading_language_packing : enable\n"
					+ "#extension GL_ARB_shader_bit_encoding : enable\n";
		}
		// The leading newline keeps the defines off the last line of a source without a trailing
		// newline.
		var tail = new StringBuilder("\n");
		if (compute) {
			tail.append("#define FLW_LAYER_COMPUTE\n");
		}
		tail.append("#define FLW_LAYER_HEADS ").append(storage.headsBinding()).append('\n')
				.append("#define FLW_LAYER_NODES ").append(storage.nodesBinding()).append('\n')
				.append("#define FLW_LAYER_COUNTS ").append(storage.countsBinding()).append('\n');
		if (lightHeads >= 0) {
			tail.append("#define FLW_LAYER_LIGHT_HEADS ").append(lightHeads).append('\n');
		}
		// Uniforms the pack already declares are skipped, since declaring one twice does not
		// compile; "uniform float viewWidth, viewHeight;" counts as declaring viewWidth.
		for (var uniform : new String[]{"int flw_oitActive", "int flw_oitReplaying", "int flw_oitFarLayer", "int flw_oitLayerIndex", "float viewWidth"}) {
			var name = uniform.substring(uniform.indexOf(' ') + 1);
			if (!Pattern.compile("\\buniform\\s+[^;]*\\b" + name + "\\b").matcher(source).find()) {
				tail.append("uniform ").append(uniform).append(";\n");
			}
		}
		tail.append(DeferredReplayShaders.resource("layer_capture.glsl")).append('\n');
		return prefix + source.substring(insert) + tail;
	}

	private static String renameMain(String source) {
		var main = MAIN.matcher(source);
		if (!main.find()) {
			throw new UnsupportedOperationException("Deferred patch found no main function");
		}
		int start = main.start();
		int end = main.end();
		if (main.find()) {
			throw new UnsupportedOperationException("Deferred patch found more than one main function");
		}
		return source.substring(0, start) + "void _flw_nativeMain()" + source.substring(end);
	}

	/** The expressions of the first four colour outputs, {@code vec4(0.0)} where there is none. */
	private static String[] outputs(String source) {
		var result = new String[]{"vec4(0.0)", "vec4(0.0)", "vec4(0.0)", "vec4(0.0)"};
		Matcher data = FRAG_DATA.matcher(source);
		boolean fragData = false;
		while (data.find()) {
			int index = Integer.parseInt(data.group(1));
			if (index < 4) {
				result[index] = "gl_FragData[" + index + "]";
			}
			fragData = true;
		}
		// Once any gl_FragData index is used, out declarations are ignored; gl_FragData[5] alone
		// yields four vec4(0.0).
		if (fragData) {
			return result;
		}
		var declared = new ArrayList<String>();
		Matcher output = OUTPUT.matcher(source);
		while (output.find()) {
			if (output.group(1) != null) {
				int location = Integer.parseInt(output.group(1));
				if (location < 4) {
					result[location] = output.group(2);
				}
			} else {
				declared.add(output.group(2));
			}
		}
		// The i-th unlocated output fills slot i only if no located output took it: with "out vec4
		// a; out vec4 b;" and c at location 0, the slots are c, b, vec4(0.0), vec4(0.0).
		for (int i = 0; i < declared.size() && i < 4; i++) {
			if (result[i].equals("vec4(0.0)")) {
				result[i] = declared.get(i);
			}
		}
		return result;
	}
}
