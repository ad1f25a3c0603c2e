// Stand-in for Iris's ShadowRenderer: the shadow map's camera (an orthographic view along the sun direction, centred on the player) and resolution, and the shadow pass's run.
package net.irisshaders.iris.shadows;

import com.mojang.blaze3d.systems.RenderSystem;

import org.joml.*;

public final class ShadowRenderer {
	/** The shadow projection of the current frame. */
	public static final Matrix4f PROJECTION = new Matrix4f();
	/** The shadow view (rotation only: positions are relative to the camera) of the current frame. */
	public static final Matrix4f MODEL_VIEW = new Matrix4f();
	/** The sun's direction, from the ground up. */
	public static final Vector3f SUN = new Vector3f(0.3F, 1.0F, 0.4F).normalize();
	/** Width and height of the shadow map: the pack's shadowMapResolution, 1024 by default. */
	public static int RESOLUTION = 1024;
	/** How far from the camera the map reaches, in blocks: the pack's shadowDistance, 64 by default. */
	public static float DISTANCE = 64.0F;

	private ShadowRenderer() {
	}

	/** Sets this frame's shadow camera. */
	public static void setupCamera() {
		// The sun is fixed and the camera never snaps; Iris follows the sun's path and snaps to
		// shadowIntervalSize.
		MODEL_VIEW.identity().lookAlong(-SUN.x, -SUN.y, -SUN.z, 0.0F, 0.0F, 1.0F);
		PROJECTION.setOrtho(-DISTANCE, DISTANCE, -DISTANCE, DISTANCE, -2.0F * DISTANCE, 2.0F * DISTANCE,
				RenderSystem.getDevice().getDeviceInfo().isZZeroToOne());
	}

	/** Runs the drawing with the shadow state on. */
	public static void render(Runnable draw) {
		ShadowRenderingState.rendering = true;
		try {
			draw.run();
		} finally {
			ShadowRenderingState.rendering = false;
		}
	}
}
