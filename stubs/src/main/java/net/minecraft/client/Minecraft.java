// Stand-in for Minecraft's client game class (1.12.2 names): the game owns the GL window, made when it starts.
package net.minecraft.client;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.system.MemoryUtil;

public class Minecraft {
	private static Minecraft instance;

	/** The game's window: hidden, with a GL 4.5 compatibility context current on the thread that started the game. */
	public long window;

	public Minecraft() {
		instance = this;
	}

	/** getMinecraft */
	public static Minecraft func_71410_x() {
		return instance;
	}

	/** startGame: creates the window and makes its context current, as the game does before anything draws. */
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
	}
}
