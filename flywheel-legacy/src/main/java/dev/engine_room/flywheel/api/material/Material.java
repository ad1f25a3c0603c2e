package dev.engine_room.flywheel.api.material;

import net.minecraft.util.ResourceLocation;

/**
 * Describes how geometry is shaded: the material shaders and shader parts, the texture, and the
 * blend and write state used when drawing.
 */
public interface Material {
	/**
	 * The material's own vertex and fragment shader sources.
	 */
	MaterialShaders shaders();

	/**
	 * The shader part computing lighting.
	 */
	LightShader light();

	/**
	 * The shader part deciding which fragments are discarded.
	 */
	CutoutShader cutout();

	/**
	 * The shader part applying fog.
	 */
	FogShader fog();

	/**
	 * The texture bound while drawing.
	 */
	ResourceLocation texture();

	/**
	 * How this material's fragments combine with what is already drawn. Each mode, from opaque
	 * through order independent to crumbling, is described on Transparency, and together with
	 * writeMask it fixes the blend and write state.
	 */
	Transparency transparency();

	/**
	 * Which of the color and depth buffers are written.
	 */
	WriteMask writeMask();

	/**
	 * Whether the overlay texture (hurt flash, white flash) is applied.
	 */
	boolean useOverlay();

	/**
	 * Whether the light map is applied.
	 */
	boolean useLight();

	/**
	 * How fixed directional (cardinal) shading is applied.
	 */
	CardinalLightingMode cardinalLightingMode();

	/**
	 * Whether ambient occlusion is applied.
	 */
	boolean ambientOcclusion();
}
