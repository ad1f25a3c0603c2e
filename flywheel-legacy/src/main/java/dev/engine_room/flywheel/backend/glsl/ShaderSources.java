package dev.engine_room.flywheel.backend.glsl;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.util.ResourceLocation;

/**
 * Loads GLSL files from the class path. {@code namespace:path} is read from
 * {@code /assets/namespace/flywheel/path}, and each {@code #include "namespace:path"} line names a
 * dependency, loaded the same way. A location without namespace is in {@code flywheel}.
 */
public final class ShaderSources {
	/**
	 * Matches a whole include line, allowing spaces around '#' and after the closing quote, and an
	 * optional \r so CRLF files match. Group 1 is the quoted name, and the match stops before the
	 * newline.
	 */
	private static final Pattern INCLUDE = Pattern.compile("^[ \\t]*#[ \\t]*include[ \\t]+\"([^\"]+)\"[ \\t]*\\r?$", Pattern.MULTILINE);

	private final Map<String, SourceFile> cache = new HashMap<>();
	private final Set<String> loading = new HashSet<>();

	/**
	 * Returns the file, loading it and its includes on first use, or null when there is no such
	 * resource. A missing include or an include cycle throws.
	 */
	public synchronized SourceComponent get(ResourceLocation location) {
		var key = key(location);
		var cached = cache.get(key);
		if (cached != null) {
			return cached;
		}
		var text = read(location);
		if (text == null) {
			return null;
		}
		// A key sits in loading only while its own includes are being resolved, so meeting it
		// again means the file includes itself through a chain.
		if (!loading.add(key)) {
			throw new IllegalStateException("Shader include cycle through " + location);
		}
		try {
			var included = new ArrayList<SourceComponent>();
			var body = new StringBuilder(text.length());
			Matcher matcher = INCLUDE.matcher(text);
			int cursor = 0;
			while (matcher.find()) {
				var target = parse(matcher.group(1));
				// Recursive: each include is fully loaded and cached before this file is.
				var dependency = get(target);
				if (dependency == null) {
					throw new IllegalStateException("Shader " + location + " includes missing " + target);
				}
				included.add(dependency);
				// The directive becomes an empty line, so line numbers stay as in the file.
				body.append(text, cursor, matcher.start());
				cursor = matcher.end();
			}
			body.append(text, cursor, text.length());
			var file = new SourceFile(location, List.copyOf(included), body.toString());
			cache.put(key, file);
			return file;
		} finally {
			// Removed on failure too, so a get after an exception does not report a false cycle.
			loading.remove(key);
		}
	}

	private static ResourceLocation parse(String name) {
		// Only the first colon splits, so "a:b:c" gives namespace a and path b:c.
		int colon = name.indexOf(':');
		return colon < 0 ? new ResourceLocation("flywheel", name)
				: new ResourceLocation(name.substring(0, colon), name.substring(colon + 1));
	}

	private static String key(ResourceLocation location) {
		return location.func_110624_b() + ":" + location.func_110623_a();
	}

	private static String read(ResourceLocation location) {
		var path = "/assets/" + location.func_110624_b() + "/flywheel/" + location.func_110623_a();
		try (InputStream in = ShaderSources.class.getResourceAsStream(path)) {
			// A missing resource gives null, which get returns instead of throwing.
			return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private record SourceFile(ResourceLocation location, List<SourceComponent> included, String source)
			implements SourceComponent {
		@Override
		public String name() {
			return key(location);
		}
	}
}
