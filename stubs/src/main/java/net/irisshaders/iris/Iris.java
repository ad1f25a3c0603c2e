// Stand-in for Iris's Iris: the mod's entry: loads the shader pack named by -Diris.shaderpack=NAME or shaderPack=NAME in config/iris.properties from <gameDir>/shaderpacks/NAME once the game's renderer exists, and holds its pipeline and the render backend.
package net.irisshaders.iris;

import java.io.*;
import java.nio.file.*;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;
import net.irisshaders.iris.backend.RenderBackend;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.vulkan.VulkanSamplerHeap;
import net.minecraft.client.Minecraft;

public final class Iris {
	private static final PipelineManager MANAGER = new PipelineManager();
	private static RenderBackend backend;

	private Iris() {
	}

	public static PipelineManager getPipelineManager() {
		return MANAGER;
	}

	public static RenderBackend getRenderBackend() {
		if (backend == null) {
			backend = new RenderBackend();
		}
		return backend;
	}

	/** Whether a pack is loaded and rendering. */
	public static boolean isPackInUseQuick() {
		return MANAGER.pipeline != null;
	}

	/** The name of the pack to use, null for none. */
	public static String configuredPack(Path gameDir) {
		String name = System.getProperty("iris.shaderpack");
		var config = gameDir.resolve("config/iris.properties");
		// Only shaderPack is read here; Iris's own config also has an enableShaders switch that
		// can turn the named pack off.
		if (name == null && Files.isRegularFile(config)) {
			var properties = new Properties();
			try (Reader reader = Files.newBufferedReader(config)) {
				properties.load(reader);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			name = properties.getProperty("shaderPack");
		}
		return name == null || name.isBlank() ? null : name.trim();
	}

	/** Loads the configured pack (when Iris is present) for a main target of the size. */
	public static void loadPack(int width, int height) {
		if (!FabricLoader.getInstance().isModLoaded("iris")) {
			return;
		}
		var gameDir = Minecraft.getInstance().field_71412_D.toPath();
		String name = configuredPack(gameDir);
		if (name == null) {
			System.out.println("[Iris] No shader pack configured");
			return;
		}
		// The pack is read as a folder here; Iris also opens packs kept as .zip files.
		var root = gameDir.resolve("shaderpacks").resolve(name);
		var properties = new Properties();
		var file = root.resolve("shaders/shaders.properties");
		if (Files.isRegularFile(file)) {
			try (Reader reader = Files.newBufferedReader(file)) {
				properties.load(reader);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		try {
			MANAGER.pipeline = new IrisRenderingPipeline(new IrisRenderingPipeline.Pack(name, root, properties), width, height);
			System.out.println("[Iris] Shader pack " + name + " loaded: " + MANAGER.pipeline.resolver.programs.getPrograms().keySet());
		} catch (RuntimeException e) {
			System.out.println("[Iris] Shader pack " + name + " failed to load, rendering without it: " + e);
		}
	}

	/** Destroys the pipeline and frees Iris's device objects. */
	public static void shutdown() {
		if (MANAGER.pipeline != null) {
			MANAGER.pipeline.destroy();
			MANAGER.pipeline = null;
		}
		if (backend != null) {
			backend.close();
		}
		if (net.irisshaders.iris.pipeline.GraphicsBackend.isVulkan()) {
			VulkanSamplerHeap.get().close();
		}
	}

	/** Holds the pipeline of the loaded pack. */
	public static final class PipelineManager {
		private IrisRenderingPipeline pipeline;

		/** The loaded pack's pipeline, null without one. */
		public IrisRenderingPipeline getPipelineNullable() {
			return pipeline;
		}
	}
}
