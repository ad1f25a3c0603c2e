// Stand-in for OptiFine 1.12.2's ShaderPackParser: #include resolution and option scanning of a pack's shader sources.
package net.optifine.shaders.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.optifine.shaders.IShaderPack;

public final class ShaderPackParser {
	private static final Pattern INCLUDE = Pattern.compile("^\\s*#include\\s+\"([^\"]+)\".*$");
	private static final int MAX_INCLUDE_LEVEL = 10;

	private ShaderPackParser() {
	}

	/**
	 * Returns the source with every {@code #include "file"} line replaced by that file's lines,
	 * recursively. An include starting with "/" is read from the pack's "/shaders" folder, any
	 * other relative to the including file's folder. Every file read is added to listFiles; a
	 * missing file leaves a comment line, as the driver reports the error if the branch is live.
	 */
	public static BufferedReader resolveIncludes(BufferedReader reader, String filePath, IShaderPack shaderPack, int fileIndex, List<String> listFiles, int includeLevel) throws IOException {
		if (includeLevel > MAX_INCLUDE_LEVEL) {
			throw new IOException("#include nested too deep in " + filePath);
		}
		if (!listFiles.contains(filePath)) {
			listFiles.add(filePath);
		}
		String folder = filePath.substring(0, filePath.lastIndexOf('/') + 1);
		var source = new StringBuilder();
		for (String line = reader.readLine(); line != null; line = reader.readLine()) {
			Matcher include = INCLUDE.matcher(line);
			if (!include.matches()) {
				source.append(line).append('\n');
				continue;
			}
			String name = include.group(1);
			String path = normalize(name.startsWith("/") ? "/shaders" + name : folder + name);
			InputStream stream = shaderPack.getResourceAsStream(path);
			if (stream == null) {
				source.append("// #include not found: ").append(path).append('\n');
				continue;
			}
			String text;
			try (stream) {
				text = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
			}
			// The file index is only passed down here and never written out; OptiFine puts it in
			// #line directives so compile errors name the included file.
			int index = listFiles.indexOf(path);
			if (index < 0) {
				index = listFiles.size();
			}
			try (BufferedReader included = resolveIncludes(new BufferedReader(new StringReader(text)), path, shaderPack, index, listFiles, includeLevel + 1)) {
				included.lines().forEach(resolved -> source.append(resolved).append('\n'));
			}
		}
		return new BufferedReader(new StringReader(source.toString()));
	}

	/** Resolves "." and ".." segments of a pack-root path. */
	private static String normalize(String path) {
		var parts = new ArrayDeque<String>();
		for (String part : path.split("/")) {
			if (part.isEmpty() || part.equals(".")) {
				continue;
			}
			if (part.equals("..")) {
				parts.pollLast();
			} else {
				parts.addLast(part);
			}
		}
		return "/" + String.join("/", parts);
	}

	/**
	 * The options declared in the given program sources (pack-root paths), first declaration
	 * winning; missing files are skipped.
	 */
	public static Map<String, ShaderOption> parseShaderPackOptions(IShaderPack shaderPack, List<String> paths) throws IOException {
		var options = new LinkedHashMap<String, ShaderOption>();
		for (String path : paths) {
			InputStream stream = shaderPack.getResourceAsStream(path);
			if (stream == null) {
				continue;
			}
			String text;
			try (stream) {
				text = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
			}
			try (var reader = resolveIncludes(new BufferedReader(new StringReader(text)), path, shaderPack, 0, new ArrayList<>(), 0)) {
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					ShaderOption option = ShaderOption.parse(line);
					if (option != null) {
						options.putIfAbsent(option.getName(), option);
					}
				}
			}
		}
		return options;
	}
}
