package dev.engine_room.flywheel.impl;

import dev.engine_room.flywheel.backend.FlwBackend;
import dev.engine_room.flywheel.backend.compile.core.Compilation;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;

/**
 * The client options, read once from {@code config/flywheel-client.json} under the game directory;
 * a missing or unreadable file, or a missing entry, leaves the defaults.
 */
public final class FlwConfig {
	/**
	 * Read during class initialization, the first time FlwConfig is used; later edits to the file
	 * are not seen.
	 */
	public static final FlwConfig INSTANCE = load(gameDirectory().resolve("config").resolve("flywheel-client.json"));

	private LightSmoothness lightSmoothness = LightSmoothness.SMOOTH;

	private FlwConfig() {
	}

	/**
	 * How the light of the blocks around an instance is blended in its shaders.
	 */
	public LightSmoothness lightSmoothness() {
		return lightSmoothness;
	}

	private static Path gameDirectory() {
		Minecraft minecraft = Minecraft.func_71410_x();
		// Without a Minecraft instance, the working directory stands in as the game directory.
		File dir = minecraft != null ? minecraft.field_71412_D : new File(".");
		return dir.toPath();
	}

	private static FlwConfig load(Path file) {
		var config = new FlwConfig();
		if (!Files.isRegularFile(file)) {
			return config;
		}
		try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
			FlwConfig read = new Gson().fromJson(reader, FlwConfig.class);
			// Gson returns null for an empty file; only a non-null value replaces the default.
			if (read != null && read.lightSmoothness != null) {
				config.lightSmoothness = read.lightSmoothness;
			}
		} catch (IOException | JsonParseException e) {
			// Bad JSON or an I/O error is logged and the defaults kept, so class initialization
			// never fails on the file.
			FlwBackend.LOGGER.warn("Could not read {}, using the default options", file, e);
		}
		return config;
	}

	/**
	 * Named in the file by its lower-case name ({@code "lightSmoothness": "flat"}).
	 */
	public enum LightSmoothness {
		/** The light of the block in front of the face only. */
		@SerializedName("flat")
		FLAT(0),
		/** The light blended with the neighbours across the face. */
		@SerializedName("smooth")
		SMOOTH(1);

		private final int level;

		LightSmoothness(int level) {
			this.level = level;
		}

		/**
		 * Defines {@code _FLW_LIGHT_SMOOTHNESS} to this option's level (0 flat, 1 smooth) for the
		 * light shaders compiled with the given compilation.
		 */
		public void onCompile(Compilation compilation) {
			compilation.define("_FLW_LIGHT_SMOOTHNESS", Integer.toString(level));
		}
	}
}
