// Stand-in for Iris's CapturedRenderingState: the game's rendering state captured for the pack's uniforms: camera matrices and position, the screen, the current alpha test and blend.
package net.irisshaders.iris.uniforms;

import net.irisshaders.iris.gl.blending.BlendMode;

import org.joml.*;

public final class CapturedRenderingState {
	public static final CapturedRenderingState INSTANCE = new CapturedRenderingState();

	private final Matrix4f gbufferProjection = new Matrix4f();
	private final Matrix4f gbufferModelView = new Matrix4f();
	private final Vector3d cameraPosition = new Vector3d();
	private float currentAlphaTest;
	private BlendMode blendMode;

	private CapturedRenderingState() {
	}

	public Matrix4fc getGbufferProjection() {
		return gbufferProjection;
	}

	public void setGbufferProjection(Matrix4fc projection) {
		gbufferProjection.set(projection);
	}

	/** The camera's rotation (world positions are taken relative to the camera). */
	public Matrix4fc getGbufferModelView() {
		return gbufferModelView;
	}

	public Vector3d getCameraPosition() {
		return cameraPosition;
	}

	/** Sets the camera of this frame. */
	public void setCamera(Matrix4fc rotation, Vector3d position) {
		gbufferModelView.set(rotation);
		cameraPosition.set(position);
	}

	public float getCurrentAlphaTest() {
		return currentAlphaTest;
	}

	public void setCurrentAlphaTest(float alphaTest) {
		currentAlphaTest = alphaTest;
	}

	/** The blend of the program drawing now, null for none. */
	public BlendMode getBlendMode() {
		return blendMode;
	}

	public void setBlendMode(BlendMode blendMode) {
		this.blendMode = blendMode;
	}
}
