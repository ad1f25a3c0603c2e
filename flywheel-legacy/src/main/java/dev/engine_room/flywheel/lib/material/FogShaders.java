package dev.engine_room.flywheel.lib.material;

import dev.engine_room.flywheel.api.material.FogShader;
import dev.engine_room.flywheel.lib.util.ResourceUtil;

import net.minecraft.util.ResourceLocation;

/**
 * The standard fog shaders.
 */
public final class FogShaders {
	/**
	 * Applies no fog.
	 */
	public static final FogShader NONE = new Shader(ResourceUtil.rl("fog/none.glsl"));
	/**
	 * Blends the color towards the fog color linearly between the fog start and end distances.
	 */
	public static final FogShader LINEAR = new Shader(ResourceUtil.rl("fog/linear.glsl"));

	/**
	 * Holder of constants only.
	 */
	private FogShaders() {
	}

	/**
	 * Equal by source location, which SimpleMaterial.equals relies on.
	 */
	private record Shader(ResourceLocation source) implements FogShader {
	}
}
