// Stand-in for launchwrapper's Launch (with the part of Forge's FML relauncher that loads coremods): makes the launch class loader, starts Mixin, loads the coremods, then runs the game's main class through the loader.
package net.minecraft.launchwrapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import net.minecraft.launchwrapper.mixin.MixinLaunchTransformer;
import net.minecraft.launchwrapper.mixin.MixinServiceLaunch;
import net.minecraft.launchwrapper.mixin.MixinServiceLaunchBootstrap;
import net.minecraftforge.fml.relauncher.IFMLLoadingPlugin;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;

/**
 * Start: {@code Launch [--mods id,id,...] [game arguments]}. Coremods are named by the system
 * property {@code fml.coreMods.load} (comma separated, as FML reads it in a development
 * environment) or by the {@code FMLCorePlugin} attribute of a class path entry's manifest. Mixin
 * configs are those the coremods add, those a manifest's {@code MixinConfigs} attribute names, and
 * the {@code mixins.*.json} files at the root of the class path entries. {@code --mods} names the
 * other mods present in this run; it is handed to the game side in {@link #blackboard} under
 * {@code "fml.presentMods"}. The rest of the arguments go to {@code net.minecraft.client.main.Main}.
 * The Fabric loader stand-in ({@code KnotClient}) sets {@link #classLoader} itself and starts Mixin
 * with the same service through {@link #startMixin()} and {@link #finishMixin()}.
 */
public class Launch {
	private static final String MAIN_CLASS = "net.minecraft.client.main.Main";
	private static final String COREMODS_PROPERTY = "fml.coreMods.load";

	/** Shared values of the loader, Mixin and the game (Mixin's global properties live here). */
	public static final Map<String, Object> blackboard = new HashMap<>();
	public static LaunchClassLoader classLoader;

	private Launch() {
	}

	public static void main(String[] args) throws Exception {
		setUpLogging();
		List<String> gameArgs = new ArrayList<>();
		List<String> presentMods = new ArrayList<>();
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--mods") && i + 1 < args.length) {
				for (String mod : args[++i].split(",")) {
					if (!mod.isBlank()) {
						presentMods.add(mod.trim());
					}
				}
			} else {
				gameArgs.add(args[i]);
			}
		}
		blackboard.put("fml.presentMods", List.copyOf(presentMods));

		URL[] classPath = classPath();
		classLoader = new LaunchClassLoader(classPath);
		Thread.currentThread().setContextClassLoader(classLoader);

		startMixin();
		// Coremods load in the order found here, the property's first; FML sorts them by their
		// SortingIndex.
		for (String coremod : coremods(classPath)) {
			loadCoremod(coremod);
		}
		for (String config : mixinConfigs(classPath)) {
			Mixins.addConfiguration(config);
		}
		finishMixin();
		System.out.println("[Launch] Mixin configs: " + Mixins.getConfigs().stream().map(Config::getName).toList());

		System.out.println("[Launch] Other mods present: " + (presentMods.isEmpty() ? "none" : String.join(", ", presentMods)));
		System.out.println("[Launch] Class transformers: " + classLoader.getTransformers().stream().map(t -> t.getClass().getName()).toList());
		Class<?> main = Class.forName(MAIN_CLASS, false, classLoader);
		Method entry = main.getMethod("main", String[].class);
		entry.invoke(null, (Object) gameArgs.toArray(new String[0]));
	}

	/** The game ships a log4j configuration; here the log4j API's simple logger prints INFO and above to stdout. */
	public static void setUpLogging() {
		setIfAbsent("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
		setIfAbsent("org.apache.logging.log4j.simplelog.level", "INFO");
		setIfAbsent("org.apache.logging.log4j.simplelog.logFile", "system.out");
		setIfAbsent("org.apache.logging.log4j.simplelog.showDateTime", "true");
	}

	/** Mixin on the launch service (over {@link #classLoader}, set first), with MixinExtras, in its first phase for the client side. */
	public static void startMixin() {
		System.setProperty("mixin.service", MixinServiceLaunch.class.getName());
		System.setProperty("mixin.bootstrapService", MixinServiceLaunchBootstrap.class.getName());
		MixinBootstrap.init();
		// MixinExtras registers its extensions with the transformer, so that is made first.
		MixinServiceLaunch.get().transformer();
		MixinExtrasBootstrap.init();
		MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
		// The class names in the configs are the ones the game runs with: no obfuscation context.
		MixinEnvironment.getDefaultEnvironment().setObfuscationContext(null);
	}

	/** The environment goes through INIT to DEFAULT, where the game's classes load, and the mixin transformer runs last. */
	public static void finishMixin() throws ReflectiveOperationException {
		Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
		gotoPhase.setAccessible(true);
		gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
		gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
		classLoader.registerTransformer(MixinLaunchTransformer.class.getName());
	}

	/**
	 * Makes the coremod's plugin through the launch class loader (its package is left untransformed,
	 * as coremods declare for their own classes), hands it FML's data and registers its class
	 * transformers.
	 */
	private static void loadCoremod(String pluginClass) throws ReflectiveOperationException {
		classLoader.addTransformerExclusion(packageOf(pluginClass));
		Class<?> type = Class.forName(pluginClass, true, classLoader);
		IFMLLoadingPlugin plugin = (IFMLLoadingPlugin) type.getDeclaredConstructor().newInstance();
		Map<String, Object> data = new HashMap<>();
		data.put("mcLocation", new File("."));
		// FML also puts "coremodList" in this data, which this stub leaves out.
		data.put("coremodLocation", null);
		data.put("runtimeDeobfuscationEnabled", false);
		plugin.injectData(data);
		// Only the class transformers are taken here; FML also runs the plugin's setup class.
		String[] transformers = plugin.getASMTransformerClass();
		for (String transformer : transformers == null ? new String[0] : transformers) {
			classLoader.addTransformerExclusion(packageOf(transformer));
			classLoader.registerTransformer(transformer);
		}
		System.out.println("[Launch] Coremod " + pluginClass + " registered " + Arrays.toString(transformers));
	}

	private static void setIfAbsent(String key, String value) {
		if (System.getProperty(key) == null) {
			System.setProperty(key, value);
		}
	}

	private static String packageOf(String className) {
		int dot = className.lastIndexOf('.');
		return dot < 0 ? className : className.substring(0, dot + 1);
	}

	private static URL[] classPath() throws MalformedURLException {
		List<URL> urls = new ArrayList<>();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			if (!entry.isEmpty()) {
				urls.add(new File(entry).toURI().toURL());
			}
		}
		return urls.toArray(new URL[0]);
	}

	private static Set<String> coremods(URL[] classPath) throws IOException {
		Set<String> plugins = new LinkedHashSet<>();
		String property = System.getProperty(COREMODS_PROPERTY, "");
		for (String plugin : property.split(",")) {
			if (!plugin.isBlank()) {
				plugins.add(plugin.trim());
			}
		}
		for (URL entry : classPath) {
			String plugin = manifestAttribute(entry, "FMLCorePlugin");
			if (plugin != null && !plugin.isBlank()) {
				plugins.add(plugin.trim());
			}
		}
		return plugins;
	}

	/** Configs named by manifests or lying at a class path root as mixins.*.json, less those already added. */
	private static Set<String> mixinConfigs(URL[] classPath) throws IOException {
		Set<String> configs = new LinkedHashSet<>();
		for (URL entry : classPath) {
			String named = manifestAttribute(entry, "MixinConfigs");
			if (named != null) {
				for (String config : named.split(",")) {
					if (!config.isBlank()) {
						configs.add(config.trim());
					}
				}
			}
			for (String file : rootFiles(entry)) {
				if (file.startsWith("mixins.") && file.endsWith(".json")) {
					configs.add(file);
				}
			}
		}
		for (Config config : Mixins.getConfigs()) {
			configs.remove(config.getName());
		}
		return configs;
	}

	private static String manifestAttribute(URL entry, String attribute) throws IOException {
		Path path = Path.of(toFile(entry));
		Manifest manifest = null;
		if (Files.isDirectory(path)) {
			Path file = path.resolve("META-INF/MANIFEST.MF");
			if (Files.isRegularFile(file)) {
				try (InputStream input = Files.newInputStream(file)) {
					manifest = new Manifest(input);
				}
			}
		} else if (Files.isRegularFile(path)) {
			try (JarFile jar = new JarFile(path.toFile())) {
				manifest = jar.getManifest();
			}
		}
		return manifest == null ? null : manifest.getMainAttributes().getValue(attribute);
	}

	private static List<String> rootFiles(URL entry) throws IOException {
		Path path = Path.of(toFile(entry));
		if (Files.isDirectory(path)) {
			try (Stream<Path> files = Files.list(path)) {
				return files.filter(Files::isRegularFile).map(file -> file.getFileName().toString()).toList();
			}
		}
		if (Files.isRegularFile(path)) {
			try (JarFile jar = new JarFile(path.toFile())) {
				return jar.stream().map(e -> e.getName()).filter(name -> !name.contains("/")).toList();
			}
		}
		return List.of();
	}

	private static String toFile(URL entry) {
		try {
			return new File(entry.toURI()).getPath();
		} catch (Exception e) {
			return entry.getPath();
		}
	}
}
