// Stand-in for Iris's ProgramSource: a pack program's stages and its directives (draw buffers from its DRAWBUFFERS or RENDERTARGETS comment, alpha test and blends from shaders.properties).
package net.irisshaders.iris.shaderpack.programs;

import java.util.*;
import java.util.regex.Pattern;

import net.irisshaders.iris.gl.blending.*;
import net.irisshaders.iris.pipeline.transform.PatchShaderType;

public class ProgramSource {
	private static final Pattern DRAWBUFFERS = Pattern.compile("/\\*\\s*DRAWBUFFERS:\\s*(\\d+)\\s*\\*/");
	private static final Pattern RENDERTARGETS = Pattern.compile("/\\*\\s*RENDERTARGETS:\\s*([\\d,\\s]+)\\*/");

	private final String name;
	private final Map<PatchShaderType, String> sources;
	private final Directives directives;

	/** The stages by type; blends and alpha tests are read from the properties (blend.<name>[.colortexN], alphaTest.<name>). */
	public ProgramSource(String name, Map<PatchShaderType, String> sources, Properties properties) {
		this.name = name;
		this.sources = Map.copyOf(sources);
		directives = new Directives(sources.getOrDefault(PatchShaderType.FRAGMENT, ""), name, properties);
	}

	public String getName() {
		return name;
	}

	public Map<PatchShaderType, String> getSources() {
		return sources;
	}

	public Optional<String> getGeometrySource() {
		return Optional.ofNullable(sources.get(PatchShaderType.GEOMETRY));
	}

	public Optional<String> getTessControlSource() {
		return Optional.ofNullable(sources.get(PatchShaderType.TESS_CONTROL));
	}

	public Optional<String> getTessEvalSource() {
		return Optional.ofNullable(sources.get(PatchShaderType.TESS_EVAL));
	}

	public Directives getDirectives() {
		return directives;
	}

	public static final class Directives {
		private final int[] drawBuffers;
		private final boolean unknownDrawBuffers;
		private final AlphaTest alphaTest;
		private final BlendMode.Override blend;
		private final List<BufferBlendInformation> bufferBlends = new ArrayList<>();

		Directives(String fragment, String name, Properties properties) {
			var drawbuffers = DRAWBUFFERS.matcher(fragment);
			var rendertargets = RENDERTARGETS.matcher(fragment);
			if (rendertargets.find()) {
				drawBuffers = java.util.Arrays.stream(rendertargets.group(1).split(",")).map(String::trim).filter(s -> !s.isEmpty()).mapToInt(Integer::parseInt).toArray();
			} else if (drawbuffers.find()) {
				drawBuffers = drawbuffers.group(1).chars().map(c -> c - '0').toArray();
			} else {
				drawBuffers = new int[] {0};
			}
			unknownDrawBuffers = !drawbuffers.find(0) && !rendertargets.find(0);
			var alpha = properties.getProperty("alphaTest." + name);
			// Only the reference value is kept; Iris also keeps the comparison function written
			// before it.
			alphaTest = alpha == null ? null : new AlphaTest(alpha.trim().equals("off") ? 0.0F : Float.parseFloat(alpha.trim().split("\\s+")[1]));
			var mode = properties.getProperty("blend." + name);
			blend = mode == null ? null : new BlendMode.Override(BlendMode.parse(mode));
			for (int buffer = 0; buffer < 16; buffer++) {
				var bufferMode = properties.getProperty("blend." + name + ".colortex" + buffer);
				if (bufferMode != null) {
					bufferBlends.add(new BufferBlendInformation(buffer, BlendMode.parse(bufferMode)));
				}
			}
		}

		/** Whether the program names no draw buffers (it then draws to colortex0). */
		public boolean hasUnknownDrawBuffers() {
			return unknownDrawBuffers;
		}

		/** The colortex index of each fragment output, in order. */
		public int[] getDrawBuffers() {
			return drawBuffers.clone();
		}

		public Optional<AlphaTest> getAlphaTestOverride() {
			return Optional.ofNullable(alphaTest);
		}

		public Optional<BlendMode.Override> getBlendModeOverride() {
			return Optional.ofNullable(blend);
		}

		public List<BufferBlendInformation> getBufferBlendOverrides() {
			return bufferBlends;
		}
	}
}
