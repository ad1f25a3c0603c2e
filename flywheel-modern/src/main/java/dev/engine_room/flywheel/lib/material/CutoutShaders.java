package dev.engine_room.flywheel.lib.material;

import dev.engine_room.flywheel.api.material.CutoutShader;
import dev.engine_room.flywheel.lib.util.ResourceUtil;

import net.minecraft.resources.Identifier;

/**
 * The standard cutout shaders.
 */
public final class CutoutShaders {
	/**
	 * Discards nothing.
	 */
	public static final CutoutShader OFF = new Shader(ResourceUtil.rl("cutout/off.glsl"));
	/**
	 * Discards fragments with an alpha below 0.1.
	 */
	public static final CutoutShader ONE_TENTH = new Shader(ResourceUtil.rl("cutout/one_tenth.glsl"));

	private CutoutShaders() {
	}

	/**
	 * A record, so two shaders with the same source identifier compare equal, and so do materials
	 * built with them.
	 */
	private record Shader(Identifier source) implements CutoutShader {
	}
}
