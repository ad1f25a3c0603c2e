package dev.engine_room.flywheel.api.material;

import net.minecraft.resources.Identifier;

/**
 * The render state of an instance draw: its texture and cutout, how it blends, depth-tests and
 * writes, and which of the game's effects apply to it. Materials are map keys (pipelines are
 * cached per material), so implementations compare by value.
 */
public interface Material {
	/**
	 * The texture sampled while drawing.
	 */
	Identifier texture();

	/**
	 * Whether the texture is sampled with its mipmaps.
	 */
	boolean mipmap();

	/**
	 * The shader part deciding which fragments are discarded.
	 */
	CutoutShader cutout();

	/**
	 * Passed into the blend state of an opaque-stage pipeline. Crumbling pipelines ignore it.
	 */
	Transparency transparency();

	/**
	 * Which fragments pass the depth test. EQUAL fits decals over geometry that is already drawn.
	 */
	DepthTest depthTest();

	/**
	 * Which of the colour and depth buffers are written.
	 */
	WriteMask writeMask();

	/**
	 * Whether faces turned away from the camera are culled.
	 */
	boolean backfaceCulling();

	/**
	 * Whether depth is offset towards the camera, so the geometry wins over coplanar geometry
	 * drawn before it.
	 */
	boolean polygonOffset();

	/**
	 * Whether the entity overlay texture (the red hurt and white flash tints) is applied.
	 */
	boolean useOverlay();
}
