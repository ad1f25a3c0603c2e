/*
 * Serves shader sources by path from a directory under shaderpacks, from a zip, or from a snapshot
 * built from a plan. Every disk lookup is cached in sources, including misses, which are stored as
 * null. Overlays replace entries without touching disk. Paths through read and paths() are
 * relative to the prefix, which is "shaders/" when the pack has that folder. close releases the
 * zip.
 */
package dev.engine_room.flywheel.backend.engine.shaderpack;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipFile;

import net.minecraft.client.Minecraft;

/** Reads shader sources from a pack directory, a pack zip, or an in-memory snapshot. */
final class GuestShaderPack implements AutoCloseable {
	private final Path root;
	private final ZipFile zip;
	private final String name;
	private final String prefix;
	private final boolean snapshot;
	/**
	 * Keys are full resource names that include the prefix. A null value records a miss, so that
	 * path is never read again.
	 */
	private final Map<String, String> sources = new HashMap<>();

	GuestShaderPack() throws IOException {
		this(GuestHost.current().packName());
	}

	GuestShaderPack(String name) throws IOException {
		this.snapshot = false;
		var shaderpacks = Minecraft.func_71410_x().field_71412_D.toPath()
				.resolve("shaderpacks").toAbsolutePath().normalize();
		this.name = name;
		this.root = shaderpacks.resolve(name).normalize();
		// A name such as "../x" normalizes to a path outside shaderpacks and is rejected.
		if (!root.startsWith(shaderpacks)) {
			throw new IOException("Shader pack escapes shaderpacks directory");
		}
		// Anything that is not a directory is opened as a zip, so a missing or non-zip file makes
		// the ZipFile constructor throw.
		this.zip = Files.isDirectory(root) ? null : new ZipFile(root.toFile());
		prefix = (zip == null ? Files.isDirectory(root.resolve("shaders"))
				: zip.stream().anyMatch(entry -> entry.getName().startsWith("shaders/"))) ? "shaders/" : "";
	}

	/** A snapshot pack that serves only the plan's resources and never reads from disk. */
	GuestShaderPack(ContractPatches.Plan plan) {
		this(GuestHost.current().packName(), plan);
	}

	/**
	 * A snapshot takes its prefix from the plan, and every source it can return comes from the
	 * overlay.
	 */
	GuestShaderPack(String name, ContractPatches.Plan plan) {
		this.root = null;
		this.zip = null;
		this.snapshot = true;
		this.name = name;
		this.prefix = plan.prefix();
		overlay(plan.resources());
	}

	/**
	 * Removes a leading byte-order mark and turns CRLF into LF. A lone CR is left as it is.
	 */
	static String normalize(String source) {
		if (source.startsWith("\ufeff")) source = source.substring(1);
		return source.replace("\r\n", "\n");
	}

	String read(String relative) throws IOException {
		// Adds the prefix; getResourceAsStream and hasResource instead take full names.
		return readResource(prefix + relative);
	}

	private String readResource(String relative) throws IOException {
		Path normalized = Path.of(relative).normalize();
		// Checked after normalization, so "a/../../b", which becomes "../b", is rejected too.
		if (normalized.isAbsolute() || normalized.startsWith("..")) {
			throw new IOException("Shader include escapes pack: " + relative);
		}
		// Backslashes are turned into forward slashes so the name matches zip entry names and
		// cache keys.
		String resourceName = normalized.toString().replace('\\', '/');
		// containsKey is used instead of get, so a cached miss returns null without another read.
		if (sources.containsKey(resourceName)) {
			return sources.get(resourceName);
		}
		if (snapshot) {
			return null;
		}
		String source;
		if (zip == null) {
			Path path = root.resolve(resourceName);
			// A path that is not a regular file is cached as null.
			source = Files.isRegularFile(path) ? normalize(Files.readString(path)) : null;
		} else {
			var entry = zip.getEntry(resourceName);
			if (entry == null) {
				source = null;
			} else {
				try (InputStream stream = zip.getInputStream(entry)) {
					source = normalize(new String(stream.readAllBytes(), StandardCharsets.UTF_8));
				}
			}
		}
		sources.put(resourceName, source);
		return source;
	}

	List<String> paths() throws IOException {
		var result = new LinkedHashSet<String>();
		// In snapshot mode every key comes from overlay, so each one starts with the prefix.
		if (snapshot) {
			sources.keySet().forEach(path -> result.add(path.substring(prefix.length())));
		} else if (zip != null) {
			zip.stream()
					.filter(entry -> !entry.isDirectory() && entry.getName().startsWith(prefix))
					.map(entry -> entry.getName().substring(prefix.length()))
					.forEach(result::add);
		} else {
			var shaders = root.resolve(prefix);
			try (var paths = Files.walk(shaders)) {
				paths.filter(Files::isRegularFile)
						.map(path -> shaders.relativize(path).toString().replace('\\', '/'))
						.forEach(result::add);
			}
		}
		// Adds overlaid or already-read sources that have the prefix. Cached misses are skipped.
		sources.forEach((path, source) -> {
			if (source != null && path.startsWith(prefix)) {
				result.add(path.substring(prefix.length()));
			}
		});
		return List.copyOf(result);
	}

	void overlay(Map<String, String> changes) {
		// Keys are relative to the prefix, and existing cache entries are overwritten.
		changes.forEach((path, source) -> sources.put(prefix + path, normalize(source)));
	}

	String prefix() {
		return prefix;
	}

	Properties contract() throws IOException {
		return GuestHost.current().contractProperties(this);
	}

	public String getName() {
		return name;
	}

	public InputStream getResourceAsStream(String path) throws IOException {
		String source = readResource(path);
		return source == null ? null : new ByteArrayInputStream(source.getBytes(StandardCharsets.UTF_8));
	}

	public boolean hasResource(String path) {
		try {
			return readResource(path) != null;
		} catch (IOException e) {
			// Disk or zip errors become unchecked, so callers of this boolean check need no throws
			// clause.
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public void close() throws IOException {
		if (zip != null) zip.close();
	}
}
