// Stand-in for launchwrapper's LaunchClassLoader: loads the game and the mods from the class path (child first, libraries and the loader from the parent) and runs the registered class transformers over each class it defines.
package net.minecraft.launchwrapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.CodeSigner;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class LaunchClassLoader extends URLClassLoader {
	/** Packages the parent loads: the JDK, the libraries the game shares with the loader, and the loader itself. */
	private static final String[] PARENT_PACKAGES = {
			"java.", "javax.", "jdk.", "sun.", "com.sun.", "org.w3c.", "org.xml.",
			"org.lwjgl.", "org.objectweb.asm.", "org.spongepowered.", "com.llamalad7.mixinextras.",
			"org.apache.logging.log4j.", "org.slf4j.", "com.google.gson.", "com.google.common.", "it.unimi.dsi.fastutil.",
			"org.anarres.cpp.", "io.github.douira.glsl_transformer.", "org.antlr.", "org.joml.",
			"net.minecraft.launchwrapper.", "net.minecraftforge.fml.relauncher."};
	/** Classes Mixin generates at run time (the argument bundles of @ModifyArgs): defined here, from no class file. */
	private static final String SYNTHETIC_PACKAGE = "org.spongepowered.asm.synthetic.";

	static {
		ClassLoader.registerAsParallelCapable();
	}

	private final List<IClassTransformer> transformers = new CopyOnWriteArrayList<>();
	private final Set<String> classLoaderExceptions = ConcurrentHashMap.newKeySet();
	private final Set<String> transformerExceptions = ConcurrentHashMap.newKeySet();
	private final Set<String> invalidClasses = ConcurrentHashMap.newKeySet();

	public LaunchClassLoader(URL[] sources) {
		super(sources, LaunchClassLoader.class.getClassLoader());
		Collections.addAll(classLoaderExceptions, PARENT_PACKAGES);
	}

	/** Loads the transformer class through this loader, makes one and runs it over every class defined afterwards. */
	public void registerTransformer(String transformerClassName) {
		try {
			Class<?> type = loadClass(transformerClassName);
			transformers.add((IClassTransformer) type.getDeclaredConstructor().newInstance());
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw new IllegalStateException("Class transformer " + transformerClassName + " could not be registered", e);
		}
	}

	public List<IClassTransformer> getTransformers() {
		return Collections.unmodifiableList(transformers);
	}

	/** Classes whose name starts with the prefix come from the parent loader. */
	public void addClassLoaderExclusion(String prefix) {
		classLoaderExceptions.add(prefix);
	}

	/** Classes whose name starts with the prefix are defined here without running the transformers. */
	public void addTransformerExclusion(String prefix) {
		transformerExceptions.add(prefix);
	}

	/** A class that must not be loaded any more (Mixin marks those it found loaded too early, or that are mixins). */
	public void registerInvalidClass(String name) {
		invalidClasses.add(name);
	}

	public boolean isClassLoaded(String name) {
		return findLoadedClass(name) != null;
	}

	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		if (!name.startsWith(SYNTHETIC_PACKAGE) && startsWithAny(name, classLoaderExceptions)) {
			return getParent().loadClass(name);
		}
		synchronized (getClassLoadingLock(name)) {
			Class<?> type = findLoadedClass(name);
			if (type == null) {
				type = findClass(name);
			}
			if (resolve) {
				resolveClass(type);
			}
			return type;
		}
	}

	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		// A class that fails to load is not marked invalid here, so it is tried again;
		// launchwrapper marks it and fails at once after that.
		if (invalidClasses.contains(name)) {
			throw new ClassNotFoundException(name + " is marked invalid");
		}
		URL resource = findResource(name.replace('.', '/') + ".class");
		byte[] bytes = null;
		if (resource != null) {
			try (InputStream input = resource.openStream()) {
				bytes = input.readAllBytes();
			} catch (IOException e) {
				throw new ClassNotFoundException(name, e);
			}
		}
		// Without a class file the transformers still run: one of them may generate the class.
		if (!startsWithAny(name, transformerExceptions)) {
			bytes = runTransformers(name, bytes);
		}
		if (bytes == null) {
			throw new ClassNotFoundException(name);
		}
		URL source = resource == null ? null : source(resource, name);
		return defineClass(name, bytes, 0, bytes.length, new CodeSource(source, (CodeSigner[]) null));
	}

	/** The class file's bytes as the class path holds them, untransformed; null when there is none. */
	public byte[] getClassBytes(String name) throws IOException {
		URL resource = findResource(name.replace('.', '/') + ".class");
		if (resource == null) {
			return null;
		}
		try (InputStream input = resource.openStream()) {
			return input.readAllBytes();
		}
	}

	private byte[] runTransformers(String name, byte[] bytes) {
		for (IClassTransformer transformer : new ArrayList<>(transformers)) {
			// Both names are the same here; launchwrapper passes the names an
			// IClassNameTransformer maps to, when one is registered.
			bytes = transformer.transform(name, name, bytes);
		}
		return bytes;
	}

	/** The jar or folder the class file is in. */
	private static URL source(URL resource, String name) {
		try {
			if (resource.openConnection() instanceof JarURLConnection jar) {
				return jar.getJarFileURL();
			}
			String path = resource.toString();
			return URI.create(path.substring(0, path.length() - (name.length() + ".class".length()))).toURL();
		} catch (IOException e) {
			return resource;
		}
	}

	private static boolean startsWithAny(String name, Set<String> prefixes) {
		for (String prefix : prefixes) {
			if (name.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}
}
