package dev.engine_room.flywheel.impl;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.resources.Identifier;

import org.apache.logging.log4j.LogManager;
import org.jspecify.annotations.Nullable;

/**
 * The options from {@code config/flywheel.json} (Fabric's config folder in the game directory,
 * the working directory the game runs in), read once: {@code {"backend": "flywheel:instancing"}}.
 * A missing or unreadable file, or a missing entry, leaves the default.
 */
public final class FabricFlwConfig implements FlwConfig {
	/**
	 * The path is relative, so it resolves against the working directory. It is read once when
	 * this class initializes, so edits to the file take effect only after a restart.
	 */
	public static final FabricFlwConfig INSTANCE = load(Path.of("config", "flywheel.json"));

	private final @Nullable Identifier backend;

	private FabricFlwConfig(@Nullable Identifier backend) {
		this.backend = backend;
	}

	@Override
	public @Nullable Identifier backend() {
		return backend;
	}

	private static FabricFlwConfig load(Path file) {
		if (!Files.isRegularFile(file)) {
			return new FabricFlwConfig(null);
		}
		try (Reader reader = Files.newBufferedReader(file)) {
			var json = JsonParser.parseReader(reader);
			// A root that is not an object, or a missing entry, gives null. A value that fails to
			// convert throws and is caught below.
			var backend = json instanceof JsonObject object && object.has("backend") ? object.get("backend").getAsString() : null;
			return new FabricFlwConfig(backend == null ? null : Identifier.parse(backend));
		} catch (IOException | RuntimeException e) {
			LogManager.getLogger("flywheel").warn("Could not read {}, using the default options", file, e);
			return new FabricFlwConfig(null);
		}
	}
}
