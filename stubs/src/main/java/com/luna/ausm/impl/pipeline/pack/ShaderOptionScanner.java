// Stand-in for ausm's option scanner: finds the pack's options (#define lines) for the pack menu and for default values.
package com.luna.ausm.impl.pipeline.pack;

import com.luna.ausm.api.pipeline.pack.ShaderOption;
import com.luna.ausm.api.pipeline.shader.RenderPass;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ShaderOptionScanner {
	private static final Pattern INCLUDE = Pattern.compile("^\\s*#\\s*include\\s+[\"<]([^\">]+)[\">].*$");
	private static final Pattern VALUES = Pattern.compile("\\[([^\\]]*)\\]");
	private static final Pattern NAME = Pattern.compile("[A-Za-z_]\\w*");

	private ShaderOptionScanner() {
	}

	/** Scans every program's stage files (vertex, tessellation, geometry, fragment, compute) in pass order. */
	public static Map<String, ShaderOption> scan(ShaderPack pack) {
		ShaderPackLayout layout = ShaderPackLayout.detect(pack);
		Set<String> sliders = new HashSet<>();
		Set<String> propertyOptions = new HashSet<>();
		String properties;
		try {
			properties = ShaderPack.readString(pack, layout.rootPath("shaders.properties"));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		if (properties != null) {
			for (String line : properties.split("\n")) {
				String trimmed = line.trim();
				int equals = trimmed.indexOf('=');
				if (equals < 0) {
					continue;
				}
				String key = trimmed.substring(0, equals).trim();
				List<String> names = Arrays.stream(trimmed.substring(equals + 1).trim().split("\\s+"))
						.filter(name -> NAME.matcher(name).matches()).toList();
				if (key.equals("sliders")) {
					sliders.addAll(names);
				} else if (key.equals("screen") || key.startsWith("screen.")) {
					propertyOptions.addAll(names);
				}
			}
		}
		Map<String, ShaderOption> options = new LinkedHashMap<>();
		Set<String> scannedShaders = new HashSet<>();
		for (RenderPass pass : RenderPass.values()) {
			String base = layout.rootPath(pass.programName());
			scanShaderFile(pack, base + ".vsh", sliders, propertyOptions, options, scannedShaders);
			scanShaderFile(pack, base + ".tcs", sliders, propertyOptions, options, scannedShaders);
			scanShaderFile(pack, base + ".tes", sliders, propertyOptions, options, scannedShaders);
			scanShaderFile(pack, base + ".gsh", sliders, propertyOptions, options, scannedShaders);
			scanShaderFile(pack, base + ".fsh", sliders, propertyOptions, options, scannedShaders);
			scanShaderFile(pack, base + ".csh", sliders, propertyOptions, options, scannedShaders);
		}
		return options;
	}

	/**
	 * Scans one file and its includes, once per path. A toggle ({@code [//]#define NAME}) is an option when it
	 * is commented out, carries a comment or is named in the properties; a valued define when it lists its
	 * values ({@code // [a b c]}) or is named in the properties. A later find replaces an earlier one.
	 */
	public static void scanShaderFile(ShaderPack pack, String path, Set<String> sliders, Set<String> propertyOptions,
									  Map<String, ShaderOption> options, Set<String> scannedShaders) {
		if (!scannedShaders.add(path)) {
			return;
		}
		String text;
		try {
			text = pack.hasResource(path) ? ShaderPack.readString(pack, path) : null;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		if (text == null) {
			return;
		}
		String directory = path.contains("/") ? path.substring(0, path.lastIndexOf('/')) : "";
		for (String line : text.split("\n")) {
			Matcher include = INCLUDE.matcher(line);
			if (include.matches()) {
				String target = ShaderPreprocessor.resolveInclude(ShaderPackLayout.detect(pack), directory, include.group(1));
				scanShaderFile(pack, target, sliders, propertyOptions, options, scannedShaders);
				continue;
			}
			Matcher define = ShaderPreprocessor.DEFINE.matcher(line);
			if (!define.matches()) {
				continue;
			}
			String name = define.group(3);
			String comment = define.group(5).trim();
			boolean commented = define.group(2) != null;
			Matcher values = VALUES.matcher(comment);
			boolean listed = values.find();
			if (define.group(4) == null) {
				if (commented || comment.startsWith("//") || propertyOptions.contains(name)) {
					options.put(name, new ShaderOption(name, commented ? "false" : "true", List.of(), true, path));
				}
			} else if (!commented && (listed || propertyOptions.contains(name) || sliders.contains(name))) {
				List<String> allowed = listed ? Arrays.stream(values.group(1).trim().split("\\s+")).filter(v -> !v.isEmpty()).toList() : List.of();
				options.put(name, new ShaderOption(name, define.group(4), allowed, false, path));
			}
		}
	}
}
