package dev.engine_room.flywheel.backend.glsl;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * GLSL files read through the resource manager, so resource packs can replace them:
 * {@code ns:path} is {@code assets/ns/flywheel/path}. Each {@code #include "ns:path"} line (no
 * namespace means flywheel) names a file emitted before this one. Files are cached per id for the
 * lifetime of this set, which is one resource reload.
 */
public final class ShaderSources {
	/**
	 * MULTILINE anchors each match to one line, and \r? accepts CRLF endings. Group 1 is the
	 * quoted id.
	 */
	private static final Pattern INCLUDE = Pattern.compile("^[ \\t]*#[ \\t]*include[ \\t]+\"([^\"]+)\"[ \\t]*\\r?$", Pattern.MULTILINE);

	private final ResourceManager manager;
	private final Map<Identifier, SourceComponent> cache = new HashMap<>();
	private final Set<Identifier> loading = new HashSet<>();

	public ShaderSources(ResourceManager manager) {
		this.manager = manager;
	}

	/**
	 * Throws if the file, or a file it includes, is missing, or the includes form a cycle.
	 */
	public synchronized SourceComponent get(Identifier id) {
		var cached = cache.get(id);
		if (cached != null) {
			return cached;
		}
		// An id that is still loading means it included itself through a chain. A file reached
		// twice by separate paths comes from the cache instead.
		if (!loading.add(id)) {
			throw new IllegalStateException("Shader include cycle through " + id);
		}
		try {
			String text = read(id);
			var included = new ArrayList<SourceComponent>();
			var matcher = INCLUDE.matcher(text);
			while (matcher.find()) {
				String name = matcher.group(1);
				// Includes load depth-first in directive order. "util.glsl" becomes
				// flywheel:util.glsl, which is read from assets/flywheel/flywheel/util.glsl.
				included.add(get(name.indexOf(':') < 0 ? Identifier.fromNamespaceAndPath("flywheel", name) : Identifier.parse(name)));
			}
			// Directives become empty lines, so line numbers stay those of the file.
			var file = new File(id.toString(), matcher.replaceAll(""), List.copyOf(included));
			cache.put(id, file);
			return file;
		} finally {
			// This runs on failure too, so a failed load does not leave its id marked as loading,
			// and nothing is cached for it.
			loading.remove(id);
		}
	}

	private String read(Identifier id) {
		var resource = manager.getResource(id.withPrefix("flywheel/"))
				.orElseThrow(() -> new IllegalStateException("Missing shader source " + id));
		try {
			return resource.readAllAsString();
		} catch (IOException e) {
			throw new UncheckedIOException("Could not read shader source " + id, e);
		}
	}

	private record File(String name, String source, List<SourceComponent> included) implements SourceComponent {
	}
}
