// Stand-in for Iris's ProgramSet: a pack's programs, read from its shaders folder: every <name>.vsh/.fsh/.gsh/.tcs/.tes group with a fragment stage, and every <name>.csh; composites and final without a vertex stage get a full-screen one.
package net.irisshaders.iris.shaderpack.programs;

import java.io.*;
import java.nio.file.*;
import java.util.*;

import net.irisshaders.iris.pipeline.transform.PatchShaderType;

public class ProgramSet {
	/** The vertex stage of full-screen programs without one: the unit quad (vaPosition, vaUV0) over the screen. */
	public static final String FULLSCREEN_VERTEX = """
			#version 330 core
			in vec3 vaPosition;
			in vec2 vaUV0;
			out vec2 texcoord;
			void main() {
				gl_Position = vec4(vaPosition.xy * 2.0 - 1.0, 0.0, 1.0);
				texcoord = vaUV0;
			}
			""";
	/** The final stage of packs without one: colortex0 as it is. */
	private static final String FINAL_FRAGMENT = """
			#version 330 core
			uniform sampler2D colortex0;
			in vec2 texcoord;
			out vec4 color;
			void main() {
				color = texture(colortex0, texcoord);
			}
			""";

	private final Map<String, ProgramSource> programs = new TreeMap<>();
	private final Map<String, ComputeSource> computes = new TreeMap<>();

	/** Reads the programs from the folder. */
	public ProgramSet(Path shaders, Properties properties) {
		Map<String, Map<PatchShaderType, String>> stages = new HashMap<>();
		try (var files = Files.list(shaders)) {
			for (var file : (Iterable<Path>) files::iterator) {
				String fileName = file.getFileName().toString();
				for (var type : PatchShaderType.values()) {
					if (fileName.endsWith(type.extension)) {
						String name = fileName.substring(0, fileName.length() - type.extension.length());
						// Sources are kept as stored, without the #include expansion and
						// preprocessing that Iris applies.
						stages.computeIfAbsent(name, key -> new EnumMap<>(PatchShaderType.class)).put(type, Files.readString(file));
					}
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException("Could not read shader pack folder " + shaders, e);
		}
		stages.computeIfAbsent("final", key -> new EnumMap<>(Map.of(PatchShaderType.FRAGMENT, FINAL_FRAGMENT)));
		stages.forEach((name, sources) -> {
			var compute = sources.remove(PatchShaderType.COMPUTE);
			if (compute != null) {
				computes.put(name, new ComputeSource(name, compute));
			}
			if (sources.containsKey(PatchShaderType.FRAGMENT)) {
				if ((name.startsWith("composite") || name.equals("final")) && !sources.containsKey(PatchShaderType.VERTEX)) {
					sources.put(PatchShaderType.VERTEX, FULLSCREEN_VERTEX);
				}
				programs.put(name, new ProgramSource(name, sources, properties));
			}
		});
	}

	public Optional<ProgramSource> get(String name) {
		return Optional.ofNullable(programs.get(name));
	}

	/** The compute program of the name, null when the pack has none. */
	public ComputeSource getCompute(String name) {
		return computes.get(name);
	}

	public Map<String, ProgramSource> getPrograms() {
		return programs;
	}
}
