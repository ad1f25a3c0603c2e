// Stand-in for Minecraft's client game class (1.12.2 names): the game owns the GL window, made when it starts.
package net.minecraft.client;

import java.io.File;

import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.renderer.EntityRenderer;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.RenderGlobal;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.entity.Entity;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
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

	public Minecraft() {
		instance = this;
	}

	/** getMinecraft */
	public static Minecraft func_71410_x() {
		return instance;
	}

	/** startGame: creates the window and makes its context current, as the game does before anything draws, then the texture manager and the renderers. */
	public void func_71384_a() {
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
}
