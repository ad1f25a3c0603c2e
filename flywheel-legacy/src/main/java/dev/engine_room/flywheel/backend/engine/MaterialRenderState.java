package dev.engine_room.flywheel.backend.engine;

import dev.engine_room.flywheel.api.material.Material;
import dev.engine_room.flywheel.api.material.Transparency;
import dev.engine_room.flywheel.api.material.WriteMask;

import java.util.Comparator;
import java.util.Objects;

import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;

import org.lwjgl.opengl.GL11;

/**
 * Applies a material's fixed-function state through the host's state manager, so the host's
 * state tracking stays right.
 */
public final class MaterialRenderState {
	/**
	 * Orders materials so that draws needing the same state sit next to each other: by
	 * transparency, texture, shader sources and packed properties.
	 */
	public static final Comparator<Material> COMPARATOR = Comparator.<Material>comparingInt(material -> material.transparency().ordinal())
			.thenComparing(material -> material.texture().toString())
			.thenComparing(material -> material.shaders().vertexSource().toString())
			.thenComparing(material -> material.shaders().fragmentSource().toString())
			.thenComparing(material -> material.light().source().toString())
			.thenComparing(material -> material.cutout().source().toString())
			.thenComparing(material -> material.fog().source().toString())
			.thenComparingInt(MaterialEncoder::packProperties);

	private MaterialRenderState() {
	}

	/** Texture, write mask and blending of the material. */
	public static void setup(Material material) {
		// Texture and write mask are set first, then blending, which setupOit leaves untouched.
		setupOit(material);
		setupTransparency(material.transparency());
	}

	/**
	 * Texture and write mask only: the state shared by every pass of order-independent drawing,
	 * whose blending the OIT pipeline sets itself.
	 */
	public static void setupOit(Material material) {
		setupTexture(material);
		setupWriteMask(material.writeMask());
	}

	/** Puts the default texture unit back in front after material textures were bound. */
	public static void resetTexture() {
		GlStateManager.func_179138_g(OpenGlHelper.field_77478_a);
	}

	/** Whether two materials draw identically. */
	public static boolean materialEquals(Material a, Material b) {
		if (a == b) {
			return true;
		}
		// Checks the same properties COMPARATOR orders by, compared as values rather than as
		// strings.
		return a.transparency() == b.transparency()
				&& a.writeMask() == b.writeMask()
				&& a.useOverlay() == b.useOverlay()
				&& a.useLight() == b.useLight()
				&& a.cardinalLightingMode() == b.cardinalLightingMode()
				&& a.ambientOcclusion() == b.ambientOcclusion()
				&& Objects.equals(a.texture(), b.texture())
				&& Objects.equals(a.shaders().vertexSource(), b.shaders().vertexSource())
				&& Objects.equals(a.shaders().fragmentSource(), b.shaders().fragmentSource())
				&& Objects.equals(a.light().source(), b.light().source())
				&& Objects.equals(a.cutout().source(), b.cutout().source())
				&& Objects.equals(a.fog().source(), b.fog().source());
	}

	/**
	 * Selects the same unit as resetTexture, so the material texture is bound on the default unit.
	 */
	private static void setupTexture(Material material) {
		GlStateManager.func_179138_g(OpenGlHelper.field_77478_a);
		TextureBinder.bind(material.texture());
	}

	private static void setupWriteMask(WriteMask mask) {
		GlStateManager.func_179132_a(mask.depth());
		// All four color channels follow the one flag; a mask cannot enable only some of them.
		boolean color = mask.color();
		GlStateManager.func_179135_a(color, color, color, color);
	}

	private static void setupTransparency(Transparency transparency) {
		// No default branch: a transparency not listed leaves blending as the previous draw set
		// it.
		switch (transparency) {
			case OPAQUE -> GlStateManager.func_179084_k();
			// Order-independent materials share the translucent factors here; in OIT passes
			// setupOit is used instead, and the OIT pipeline sets the blending.
			case TRANSLUCENT, ORDER_INDEPENDENT -> {
				GlStateManager.func_179147_l();
				GlStateManager.func_179120_a(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
			}
			case ADDITIVE -> {
				GlStateManager.func_179147_l();
				GlStateManager.func_179120_a(GL11.GL_ONE, GL11.GL_ONE, GL11.GL_ONE, GL11.GL_ONE);
			}
			case LIGHTNING -> {
				GlStateManager.func_179147_l();
				GlStateManager.func_179120_a(GL11.GL_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ONE, GL11.GL_ONE);
			}
			case GLINT -> {
				GlStateManager.func_179147_l();
				GlStateManager.func_179120_a(GL11.GL_SRC_COLOR, GL11.GL_ONE, GL11.GL_ZERO, GL11.GL_ONE);
			}
			case CRUMBLING -> {
				GlStateManager.func_179147_l();
				GlStateManager.func_179120_a(GL11.GL_DST_COLOR, GL11.GL_SRC_COLOR, GL11.GL_ONE, GL11.GL_ZERO);
			}
		}
	}
}
