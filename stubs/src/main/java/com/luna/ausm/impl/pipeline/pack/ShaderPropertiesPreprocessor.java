// Stand-in for ausm's properties preprocessor: keeps the lines of a .properties file whose #if/#ifdef branches are active.
package com.luna.ausm.impl.pipeline.pack;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ShaderPropertiesPreprocessor {
	private static final Pattern DIRECTIVE = Pattern.compile("^\\s*#\\s*(if|ifdef|ifndef|elif|else|endif|define|undef|include)\\b\\s*(.*)$");

	private ShaderPropertiesPreprocessor() {
	}

	/**
	 * Appends the active lines of {@code path} to {@code text}. Conditions see the host macros and the
	 * options (a toggle is defined when "true", a valued option is defined to its value); #include reads
	 * another file once; other lines starting with # are comments and are dropped. A missing file adds nothing.
	 */
	public static void appendActiveProperties(ShaderPack pack, ShaderPackLayout layout, String path, Map<String, String> options,
											  StringBuilder text, Set<String> visited) throws IOException {
		Map<String, String> macros = ShaderPreprocessor.standardMacros();
		for (Map.Entry<String, String> option : options.entrySet()) {
			if (!option.getValue().equals("false")) {
				macros.put(option.getKey(), option.getValue().equals("true") ? "1" : option.getValue());
			}
		}
		append(pack, layout, path, macros, text, visited);
	}

	private static void append(ShaderPack pack, ShaderPackLayout layout, String path, Map<String, String> macros,
							   StringBuilder text, Set<String> visited) throws IOException {
		if (!visited.add(path)) {
			return;
		}
		String source = ShaderPack.readString(pack, path);
		if (source == null) {
			return;
		}
		String directory = path.contains("/") ? path.substring(0, path.lastIndexOf('/')) : "";
		// Per open #if: whether a branch was taken already, and whether the current one is active.
		Deque<boolean[]> branches = new ArrayDeque<>();
		for (String line : source.split("\n", -1)) {
			boolean active = branches.stream().allMatch(branch -> branch[1]);
			Matcher directive = DIRECTIVE.matcher(line);
			if (!directive.matches()) {
				if (active && !line.trim().startsWith("#")) {
					text.append(line).append('\n');
				}
				continue;
			}
			String argument = directive.group(2).trim();
			switch (directive.group(1)) {
				case "if", "ifdef", "ifndef" -> {
					boolean taken = active && condition(directive.group(1), argument, macros);
					branches.push(new boolean[]{taken || !active, taken});
				}
				case "elif" -> {
					boolean[] branch = branches.peek();
					boolean parentActive = branches.stream().skip(1).allMatch(b -> b[1]);
					boolean taken = !branch[0] && parentActive && ShaderPreprocessor.evaluate(argument, macros);
					branch[0] |= taken;
					branch[1] = taken;
				}
				case "else" -> {
					boolean[] branch = branches.peek();
					branch[1] = !branch[0];
					branch[0] = true;
				}
				case "endif" -> branches.pop();
				case "define" -> {
					if (active) {
						String[] parts = argument.split("\\s+", 2);
						macros.put(parts[0], parts.length > 1 ? parts[1] : "1");
					}
				}
				case "undef" -> {
					if (active) {
						macros.remove(argument);
					}
				}
				default -> {
					if (active) {
						String target = argument.replaceAll("^[\"<]|[\">]$", "");
						append(pack, layout, ShaderPreprocessor.resolveInclude(layout, directory, target), new HashMap<>(macros), text, visited);
					}
				}
			}
		}
	}

	private static boolean condition(String kind, String argument, Map<String, String> macros) throws IOException {
		return switch (kind) {
			case "ifdef" -> macros.containsKey(argument);
			case "ifndef" -> !macros.containsKey(argument);
			default -> ShaderPreprocessor.evaluate(argument, macros);
		};
	}
}
