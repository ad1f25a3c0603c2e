// Stand-in for Minecraft 1.12.2's OpenGlHelper: the texture unit of the block atlas and of the lightmap, and the client-array unit switch.
package net.minecraft.client.renderer;

import org.lwjgl.opengl.GL13;

public final class OpenGlHelper {
	/** defaultTexUnit */
	public static int field_77478_a = GL13.GL_TEXTURE0;
	/** lightmapTexUnit */
	public static int field_77476_b = GL13.GL_TEXTURE1;

	private OpenGlHelper() {
	}

	/** setClientActiveTexture */
	public static void func_77472_b(int texture) {
		// Always the GL13 call, whereas the game uses the ARB call when only that extension is
		// present.
		GL13.glClientActiveTexture(texture);
	}
}
