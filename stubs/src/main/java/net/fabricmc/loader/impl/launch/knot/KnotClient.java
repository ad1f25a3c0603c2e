// Stand-in for Fabric Loader's Knot client start (KnotClient): finds the mods' fabric.mod.json on the class path, starts Mixin on the launch stand-in's class loader and service with the mods' configs, then runs the game's main class through that loader.
package net.fabricmc.loader.impl.launch.knot;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.launchwrapper.Launch;
import net.minecraft.launchwrapper.LaunchClassLoader;

import org.spongepowered.asm.mixin.FabricUtil;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;

/**
 * Start: {@code KnotClient [--mods id,id,...] [--gameDir dir] [game arguments]}. {@code --mods}
 * names the host mods present besides those found on the class path (e.g.
 * {@code sodium,iris,neoforge}); {@code FabricLoader.isModLoaded} answers from both. The game and
 * the mods load through the launch stand-in's {@link LaunchClassLoader}, whose last class
 * transformer applies the mods' mixin configs; the loader's own classes and
 * {@code net.fabricmc.api} come from the parent, so the game's calls into {@code Hooks} reach this
 * loader. The game's {@code Main} gets {@code --modern} and the other arguments ({@code --mods} taken out).
 */
public final class KnotClient {
	private static final String MAIN_CLASS = "net.minecraft.client.main.Main";

	private KnotClient() {
	}

	public static void main(String[] args) throws Throwable {
		Launch.setUpLogging();
		List<String> gameArgs = new ArrayList<>(List.of("--modern"));
		List<String> hostMods = new ArrayList<>();
		String gameDir = ".";
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--mods") && i + 1 < args.length) {
				for (String mod : args[++i].split(",")) {
					if (!mod.isBlank()) {
						hostMods.add(mod.trim());
					}
				}
				continue;
			}
			if (args[i].equals("--gameDir") && i + 1 < args.length) {
				gameDir = args[i + 1];
			}
			gameArgs.add(args[i]);
		}

		List<URL> classPath = new ArrayList<>();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			if (!entry.isEmpty()) {
				classPath.add(new File(entry).toURI().toURL());
			}
		}
		LaunchClassLoader loader = new LaunchClassLoader(classPath.toArray(new URL[0]));
		loader.addClassLoaderExclusion("net.fabricmc.loader.");
		loader.addClassLoaderExclusion("net.fabricmc.api.");
		Launch.classLoader = loader;
		Thread.currentThread().setContextClassLoader(loader);

		FabricLoaderImpl fabric = FabricLoaderImpl.INSTANCE;
		fabric.discover(loader, hostMods);
		System.out.println("[Fabric] Game directory: " + new File(gameDir).getAbsolutePath());
		System.out.println("[Fabric] Mods: " + fabric.mods().stream().map(FabricLoaderImpl.Mod::id).toList()
				+ ", host mods: " + (hostMods.isEmpty() ? "none" : String.join(", ", hostMods)));

		// Configs go in before Mixin leaves its first phase, so config plugins already see the mod list.
		Launch.startMixin();
		Map<String, String> owners = new HashMap<>();
		for (FabricLoaderImpl.Mod mod : fabric.mods()) {
			for (String config : mod.mixinConfigs()) {
				Mixins.addConfiguration(config);
				owners.putIfAbsent(config, mod.id());
			}
		}
		// A host mod stood in for here (sodium, iris, ...) brings its mixins into the game as <id>.mixins.json.
		for (String id : hostMods) {
			if (loader.getResource(id + ".mixins.json") != null) {
				Mixins.addConfiguration(id + ".mixins.json");
				owners.putIfAbsent(id + ".mixins.json", id);
			}
		}
		// Mixin names the mod in its messages, as under Fabric.
		for (Config config : Mixins.getConfigs()) {
			if (owners.containsKey(config.getName())) {
				config.getConfig().decorate(FabricUtil.KEY_MOD_ID, owners.get(config.getName()));
			}
		}
		Launch.finishMixin();
		System.out.println("[Fabric] Mixin configs: " + Mixins.getConfigs().stream().map(Config::getName).toList());
		System.out.println("[Fabric] Class transformers: " + loader.getTransformers().stream().map(t -> t.getClass().getName()).toList());

		try {
			Class.forName(MAIN_CLASS, false, loader).getMethod("main", String[].class).invoke(null, (Object) gameArgs.toArray(new String[0]));
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}
}
