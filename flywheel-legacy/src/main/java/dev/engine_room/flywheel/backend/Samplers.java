package dev.engine_room.flywheel.backend;

import dev.engine_room.flywheel.backend.gl.GlTextureUnit;

import net.minecraft.client.renderer.OpenGlHelper;

import org.lwjgl.opengl.GL13;

/** The texture units the backend's own programs sample from. */
public final class Samplers {
	/** The block/entity texture, on the unit the game binds its textures to. */
	public static final GlTextureUnit DIFFUSE = new GlTextureUnit(0);
	/** The overlay texture takes the game's lightmap unit (OpenGlHelper.lightmapTexUnit, unit 1 in 1.12). */
	public static final GlTextureUnit OVERLAY = new GlTextureUnit(OpenGlHelper.field_77476_b - GL13.GL_TEXTURE0);
	/** The lightmap, moved off unit 1 while the overlay occupies it. */
	public static final GlTextureUnit LIGHT = new GlTextureUnit(2);
	// The OIT units sit above the low units that native terrain programs usually sample.
	public static final GlTextureUnit DEPTH_RANGE = new GlTextureUnit(8);
	/**
	 * Each OIT sampler keeps its own unit, distinct from DIFFUSE, OVERLAY and LIGHT, so one
	 * program can sample all of them at once.
	 */
	public static final GlTextureUnit COEFFICIENTS = new GlTextureUnit(9);
	public static final GlTextureUnit NOISE = new GlTextureUnit(10);

	/**
	 * Not instantiable; the class only holds the units.
	 */
	private Samplers() {
	}
}
