// Stand-in for Minecraft's client game class, both generations: 1.12.2 (SRG names) owns the GL window, made when it starts; the modern game (started by Main --modern) owns the graphics device, resources, textures, options and renderers, and runs tasks on its render thread.
package net.minecraft.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.pipeline.ShaderSource;
import com.mojang.renderpearl.api.pipeline.ShaderType;
import com.mojang.renderpearl.backend.api.GpuDeviceBackend;
import com.mojang.renderpearl.frontend.FrontendGpuDevice;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.renderer.EntityRenderer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderGlobal;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.palette.PalettedTextureManager;
import net.minecraft.entity.Entity;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL45C;
import org.lwjgl.system.MemoryUtil;

public class Minecraft {
	private static Minecraft instance;

	/** The game's window: hidden, with a GL 4.5 compatibility context current on the thread that started the game. */
	public long window;
	/** mcDataDir: the game directory (the launcher's --gameDir, the working directory by default). */
	public File field_71412_D = new File(".");
	/** world: the client world, null outside a world. */
	public WorldClient field_71441_e;
	/** renderViewEntity: the entity the camera looks from. */
	public Entity field_175622_Z;
	/** renderEngine, made in startGame. */
	public TextureManager field_71446_o;
	/** entityRenderer, made in startGame. */
	public EntityRenderer field_71460_t;
	/** renderGlobal, made in startGame. */
	public RenderGlobal field_71438_f;

	/**
	 * Takes no arguments, unlike the game's, which takes its launch configuration.
	 */
	public Minecraft() {
		instance = this;
	}

	/** getMinecraft */
	public static Minecraft func_71410_x() {
		return instance;
	}

	/** startGame: creates the window and makes its context current, as the game does before anything draws, then the texture manager and the renderers. */
	public void func_71384_a() {
		// Opens the window through GLFW, unlike 1.12.2, which uses LWJGL 2's Display.
		if (!GLFW.glfwInit()) {
			throw new IllegalStateException("GLFW could not start (no display?)");
		}
		GLFW.glfwDefaultWindowHints();
		GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
		GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 4);
		GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 5);
		GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_COMPAT_PROFILE);
		window = GLFW.glfwCreateWindow(854, 480, "Minecraft 1.12.2", MemoryUtil.NULL, MemoryUtil.NULL);
		if (window == MemoryUtil.NULL) {
			throw new IllegalStateException("No GL 4.5 compatibility context");
		}
		GLFW.glfwMakeContextCurrent(window);
		GL.createCapabilities();
		// The game's depth test passes fragments at equal depth too.
		GlStateManager.func_179143_c(GL11.GL_LEQUAL);
		// Only these three are made here; the game's startGame also loads resources, sounds and
		// fonts.
		field_71446_o = new TextureManager();
		field_71460_t = new EntityRenderer(this);
		field_71438_f = new RenderGlobal(this);
	}

	/** getTextureManager */
	public TextureManager func_110434_K() {
		return field_71446_o;
	}

	/** getRenderViewEntity */
	public Entity func_175606_aa() {
		return field_175622_Z;
	}

	// The modern game.

	/** Modern: the level the client renders, null outside a level. */
	public ClientLevel level;
	/** Modern: the client options. */
	public Options options;
	/** Modern: made by startModern. */
	public GameRenderer gameRenderer;
	/** Modern: made by startModern. */
	public LevelRenderer levelRenderer;
	private ResourceManager resourceManager;
	/** Modern: told at the first resource load and at each reload. */
	public final List<ResourceManagerReloadListener> reloadListeners = new ArrayList<>();
	private PalettedTextureManager palettedTextureManager;
	private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
	private Thread renderThread;

	/** Modern: the client. */
	public static Minecraft getInstance() {
		return instance;
	}

	/**
	 * Modern: starts on the device named: "opengl" (the backend on a hidden window's GL 4.5
	 * compatibility context, current on this thread from now on) or "vulkan" (headless, no
	 * window). Then the class path's resources, the render system with its shaders, the mods'
	 * client entrypoints (through Fabric Loader's hooks, when a loader is present), the
	 * textures and block atlas, options and renderers.
	 */
	public void startModern(String device, int width, int height) throws ReflectiveOperationException {
		renderThread = Thread.currentThread();
		Object backend;
		if (device.equals("opengl")) {
			if (!GLFW.glfwInit()) {
				throw new IllegalStateException("GLFW could not start (no display?)");
			}
			GLFW.glfwDefaultWindowHints();
			GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
			GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 4);
			GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 5);
			GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_COMPAT_PROFILE);
			window = GLFW.glfwCreateWindow(width, height, "Minecraft", MemoryUtil.NULL, MemoryUtil.NULL);
			if (window == MemoryUtil.NULL) {
				throw new IllegalStateException("No GL 4.5 compatibility context");
			}
			GLFW.glfwMakeContextCurrent(window);
			GL.createCapabilities();
			backend = Class.forName("com.mojang.renderpearl.backend.opengl.GlDevice").getConstructor().newInstance();
			System.out.println("[Minecraft] Device: opengl, GL " + GL45C.glGetString(GL45C.GL_VERSION) + " on " + GL45C.glGetString(GL45C.GL_RENDERER));
		} else if (device.equals("vulkan")) {
			backend = Class.forName("com.mojang.renderpearl.backend.vulkan.VulkanDevice").getMethod("create").invoke(null);
			System.out.println("[Minecraft] Device: vulkan (" + backend.getClass().getName() + ")");
		} else {
			throw new IllegalArgumentException("Unknown device " + device + " (opengl or vulkan)");
		}
		resourceManager = ResourceManager.classPath(Minecraft.class.getClassLoader());
		RenderSystem.initRenderer(new FrontendGpuDevice((GpuDeviceBackend) backend), shaderSource());
		options = new Options();
		startClientHooks();
		field_71446_o = new TextureManager();
		field_71446_o.register(TextureAtlas.LOCATION_BLOCKS, new TextureAtlas(TextureAtlas.LOCATION_BLOCKS, resourceManager,
				List.of("white", "stone", "dirt", "grass", "sand", "water", "glass", "red_glass", "oak_planks")));
		palettedTextureManager = new PalettedTextureManager(field_71446_o, resourceManager);
		gameRenderer = new GameRenderer(this, width, height);
		levelRenderer = new LevelRenderer(this, gameRenderer);
		reloadResourcePacks();
	}

	/** Modern: (re)loads the resources: every reload listener, in registration order. */
	public void reloadResourcePacks() {
		// Runs every listener at once on this thread and returns nothing, unlike the game's, which
		// reloads asynchronously and returns a future.
		reloadListeners.forEach(listener -> listener.onResourceManagerReload(resourceManager));
	}

	/** Runs every mod's client entrypoint through Fabric Loader's hooks, when the loader is there. */
	private void startClientHooks() throws ReflectiveOperationException {
		Class<?> hooks;
		try {
			hooks = Class.forName("net.fabricmc.loader.impl.game.minecraft.Hooks");
		} catch (ClassNotFoundException e) {
			System.out.println("[Minecraft] No mod loader");
			return;
		}
		hooks.getMethod("startClient", File.class, Object.class).invoke(null, field_71412_D, this);
	}

	/** The game's shaders: assets/<namespace>/shaders/<path>.vsh or .fsh, includes from shaders/include/. */
	private ShaderSource shaderSource() {
		Map<Identifier, ShaderSource.CachedIncludeSource> includes = new HashMap<>();
		return new ShaderSource() {
			@Override
			public String getShader(Identifier id, ShaderType type) {
				return read(type.idConverter().idToFile(id));
			}

			@Override
			public CachedIncludeSource getInclude(Identifier id) {
				return includes.computeIfAbsent(id, include -> {
					String text = read(include.withPrefix("shaders/include/"));
					return text == null ? null : CachedIncludeSource.create(include, text);
				});
			}

			@Override
			public void close() {
				includes.values().forEach(CachedIncludeSource::close);
				includes.clear();
			}

			private String read(Identifier location) {
				var resource = resourceManager.getResource(location);
				try {
					return resource.isPresent() ? resource.get().readAllAsString() : null;
				} catch (IOException e) {
					throw new IllegalStateException("Could not read " + location, e);
				}
			}
		};
	}

	/** Modern: sets the level the client is in (null: none). */
	public void setLevel(ClientLevel level) {
		this.level = level;
		levelRenderer.setLevel(level);
	}

	/** Modern: one frame on the render thread: the queued tasks, a tick, the frame's rendering; returns once the device has run it. */
	public void runFrame() {
		Runnable task;
		while ((task = tasks.poll()) != null) {
			task.run();
		}
		if (level != null) {
			level.tick();
		}
		gameRenderer.render(levelRenderer);
		try (var fence = RenderSystem.getDevice().createCommandEncoder().createFence()) {
			fence.awaitCompletion(10_000_000_000L);
		}
	}

	/** Modern: frees the renderers, textures and device, and the window. */
	public void stopModern() {
		levelRenderer.close();
		gameRenderer.close();
		field_71446_o.close();
		RenderSystem.getDevice().close();
		if (window != MemoryUtil.NULL) {
			GLFW.glfwDestroyWindow(window);
			GLFW.glfwTerminate();
		}
	}

	public ResourceManager getResourceManager() {
		return resourceManager;
	}

	/** Modern: the texture manager (the same object as 1.12.2's renderEngine). */
	public TextureManager getTextureManager() {
		return field_71446_o;
	}

	public PalettedTextureManager getPalettedTextureManager() {
		return palettedTextureManager;
	}

	/** Modern: runs the task on the render thread at the start of the next frame. */
	public void schedule(Runnable task) {
		tasks.add(task);
	}

	/** Modern: runs the task now when called on the render thread with nothing queued, else at the start of the next frame. */
	public void execute(Runnable task) {
		if (Thread.currentThread() == renderThread && tasks.isEmpty()) {
			task.run();
		} else {
			tasks.add(task);
		}
	}
}
