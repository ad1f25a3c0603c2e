// Stand-in for Forge/FML's mod discovery and LoadController: finds the @Mod classes on the class path, makes the mods through the launch class loader and hands them the lifecycle events.
package net.minecraftforge.fml.common;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.launchwrapper.Launch;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Mods are the classes annotated {@link Mod} in the class path's folders (a development
 * environment's output folders) and in the jars that carry an {@code mcmod.info}. The class files
 * are read without loading them; the mod classes are then loaded through the launch class loader,
 * so the coremods' transformers and the mixins apply to them.
 */
public class LoadController {
	private static final String MOD_DESCRIPTOR = Type.getDescriptor(Mod.class);

	private final List<Object> mods = new ArrayList<>();

	/**
	 * Fills {@link Loader#PRESENT_MODS} with the mods the launch named and the mods found, and makes
	 * one instance of each mod class.
	 */
	@SuppressWarnings("unchecked")
	public void loadMods() throws IOException, ReflectiveOperationException {
		Object named = Launch.blackboard.get("fml.presentMods");
		if (named instanceof List<?> list) {
			Loader.PRESENT_MODS.addAll((List<String>) list);
		}
		ClassLoader loader = LoadController.class.getClassLoader();
		for (String className : findModClasses()) {
			Class<?> type = Class.forName(className, true, loader);
			Mod mod = type.getAnnotation(Mod.class);
			Loader.PRESENT_MODS.add(mod.modid());
			mods.add(type.getDeclaredConstructor().newInstance());
			System.out.println("[FML] Mod " + mod.modid() + " (" + mod.name() + " " + mod.version() + "): " + className);
		}
	}

	/** Calls each mod's {@link Mod.EventHandler} methods that take the event's type. */
	public void distributeStateMessage(Object event) throws IllegalAccessException {
		for (Object mod : mods) {
			for (Method method : mod.getClass().getMethods()) {
				if (method.isAnnotationPresent(Mod.EventHandler.class) && method.getParameterCount() == 1
						&& method.getParameterTypes()[0].isInstance(event)) {
					try {
						method.invoke(mod, event);
					} catch (InvocationTargetException e) {
						if (e.getCause() instanceof RuntimeException runtime) {
							throw runtime;
						}
						throw new IllegalStateException(e.getCause());
					}
				}
			}
		}
	}

	private static List<String> findModClasses() throws IOException {
		List<String> found = new ArrayList<>();
		for (URL entry : Launch.classLoader.getURLs()) {
			Path path;
			try {
				path = Path.of(entry.toURI());
			} catch (URISyntaxException | IllegalArgumentException e) {
				continue;
			}
			if (Files.isDirectory(path)) {
				try (Stream<Path> files = Files.walk(path)) {
					for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
						try (InputStream input = Files.newInputStream(file)) {
							addIfMod(input, found);
						}
					}
				}
			} else if (Files.isRegularFile(path) && path.toString().endsWith(".jar")) {
				try (JarFile jar = new JarFile(path.toFile())) {
					if (jar.getEntry("mcmod.info") == null) {
						continue;
					}
					for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
						JarEntry file = entries.nextElement();
						if (file.getName().endsWith(".class")) {
							try (InputStream input = jar.getInputStream(file)) {
								addIfMod(input, found);
							}
						}
					}
				}
			}
		}
		return found;
	}

	private static void addIfMod(InputStream input, List<String> found) throws IOException {
		var reader = new ClassReader(input);
		reader.accept(new ClassVisitor(Opcodes.ASM9) {
			@Override
			public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
				if (descriptor.equals(MOD_DESCRIPTOR)) {
					found.add(reader.getClassName().replace('/', '.'));
				}
				return null;
			}
		}, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
	}
}
