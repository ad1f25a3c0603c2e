// Stand-in for Fabric Loader's FabricLoaderImpl: the mods found on the class path (their fabric.mod.json), the host mods the run names, and the client entrypoints it runs at start.
package net.fabricmc.loader.impl;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;

public final class FabricLoaderImpl implements FabricLoader {
	public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();
	private static final String METADATA = "fabric.mod.json";

	/** One mod as its {@code fabric.mod.json} describes it: client entrypoint class names and client-side mixin config names. */
	public record Mod(String id, List<String> clientEntrypoints, List<String> mixinConfigs) {
	}

	private final List<Mod> mods = new ArrayList<>();
	private final Set<String> hostMods = new LinkedHashSet<>();
	private ClassLoader classLoader;
	private boolean clientStarted;

	private FabricLoaderImpl() {
	}

	/**
	 * Reads every {@code fabric.mod.json} at a root of the loader's class path, in class path order,
	 * and keeps the ids of the host mods present besides them ({@code --mods}). Mod classes are
	 * loaded through the loader.
	 */
	public synchronized void discover(URLClassLoader loader, List<String> presentHostMods) throws IOException {
		classLoader = loader;
		hostMods.addAll(presentHostMods);
		for (URL file : Collections.list(loader.findResources(METADATA))) {
			Mod mod;
			try (Reader reader = new InputStreamReader(file.openStream(), StandardCharsets.UTF_8)) {
				mod = parse(JsonParser.parseReader(reader).getAsJsonObject());
			} catch (RuntimeException e) {
				throw new IllegalStateException("Invalid " + file + ": " + e.getMessage(), e);
			}
			if (mods.stream().anyMatch(other -> other.id().equals(mod.id()))) {
				throw new IllegalStateException("Mod " + mod.id() + " is on the class path twice (" + file + ")");
			}
			mods.add(mod);
		}
	}

	public synchronized List<Mod> mods() {
		return List.copyOf(mods);
	}

	@Override
	public synchronized boolean isModLoaded(String id) {
		return hostMods.contains(id) || mods.stream().anyMatch(mod -> mod.id().equals(id));
	}

	/** Runs every mod's client entrypoints, in mod order and then in the order each mod lists them; once. The game instance is not kept (nothing asks for it). */
	public void startClient(File runDir, Object gameInstance) {
		List<Mod> started;
		synchronized (this) {
			if (clientStarted) {
				throw new IllegalStateException("The client was started twice");
			}
			clientStarted = true;
			started = List.copyOf(mods);
		}
		System.out.println("[Fabric] Starting client in " + runDir + ": " + started.stream().mapToInt(mod -> mod.clientEntrypoints().size()).sum() + " client entrypoint(s)");
		for (Mod mod : started) {
			for (String name : mod.clientEntrypoints()) {
				ClientModInitializer entrypoint;
				try {
					Class<?> type = Class.forName(name, true, classLoader);
					entrypoint = (ClientModInitializer) type.getDeclaredConstructor().newInstance();
				} catch (ReflectiveOperationException | ClassCastException e) {
					throw new IllegalStateException("Client entrypoint " + name + " of mod " + mod.id() + " could not be made", e);
				}
				entrypoint.onInitializeClient();
			}
		}
	}

	/** Schema version 1: {@code id}, {@code entrypoints.client} and {@code mixins}; other keys are not read. */
	private static Mod parse(JsonObject json) {
		int schema = json.has("schemaVersion") ? json.get("schemaVersion").getAsInt() : 0;
		// Only schema 1 is read. A file without schemaVersion counts as 0 and fails, though Fabric
		// Loader also reads schema 0 files.
		if (schema != 1) {
			throw new IllegalArgumentException("schemaVersion " + schema + " is not supported (only 1)");
		}
		String id = json.get("id").getAsString();
		List<String> entrypoints = new ArrayList<>();
		if (json.get("entrypoints") instanceof JsonObject points && points.get("client") instanceof JsonArray client) {
			// Every value is taken as a class name and the adapter is ignored, unlike Fabric
			// Loader, whose default adapter also takes Class::member forms.
			for (JsonElement entry : client) {
				// A plain class name, or {"adapter": "default", "value": name}.
				entrypoints.add(entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString());
			}
		}
		List<String> configs = new ArrayList<>();
		if (json.get("mixins") instanceof JsonArray mixins) {
			for (JsonElement entry : mixins) {
				if (entry.isJsonObject()) {
					// {"config": name, "environment": "client" | "server" | "*"}: server-only configs are left out.
					JsonObject config = entry.getAsJsonObject();
					String environment = config.has("environment") ? config.get("environment").getAsString() : "*";
					if (!environment.equals("server")) {
						configs.add(config.get("config").getAsString());
					}
				} else {
					configs.add(entry.getAsString());
				}
			}
		}
		return new Mod(id, List.copyOf(entrypoints), List.copyOf(configs));
	}
}
