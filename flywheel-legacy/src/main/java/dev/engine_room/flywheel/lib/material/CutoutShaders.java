package dev.engine_room.flywheel.lib.material;

import dev.engine_room.flywheel.api.material.CutoutShader;
import dev.engine_room.flywheel.lib.util.ResourceUtil;

import net.minecraft.util.ResourceLocation;

/**
 * The standard cutout shaders: discard nothing, or discard fragments whose alpha is below a
 * threshold.
 */
public final class CutoutShaders {
	/**
	 * Discards nothing.
	 */
	public static final CutoutShader OFF = new Shader(ResourceUtil.rl("cutout/off.glsl"));
	/**
	 * Discards fragments with an alpha of (almost) 0.
	 */
	public static final CutoutShader EPSILON = new Shader(ResourceUtil.rl("cutout/epsilon.glsl"));
	/**
	 * Discards fragments with an alpha below 0.1.
	 */
	public static final CutoutShader ONE_TENTH = new Shader(ResourceUtil.rl("cutout/one_tenth.glsl"));
	/**
	 * Discards fragments with an alpha below 0.5.
	 */
	public static final CutoutShader HALF = new Shader(ResourceUtil.rl("cutout/half.glsl"));

	/**
	 * Holder of constants only.
	 */
	private CutoutShaders() {
	}

	/**
	 * Record equality is by source location, so materials holding the same shader compare equal.
	 */
	private record Shader(ResourceLocation source) implements CutoutShader {
	}
}
