// Stand-in for Distant Horizons' RenderParams: DH's parameters of one LoD pass: the API's matrices, plus what DH's own passes use.
package com.seibel.distanthorizons.core.render;

import com.seibel.distanthorizons.api.enums.rendering.EDhApiRenderPass;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiRenderParam;
import com.seibel.distanthorizons.api.objects.math.DhApiMat4f;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

public class RenderParams extends DhApiRenderParam {
	/** Turns the game's clip coordinates into camera-relative positions. */
	public final Matrix4fc mcInverseViewProjection;

	/** modelView: the camera's rotation (DH's and the game's, for camera-relative positions). */
	public RenderParams(EDhApiRenderPass renderPass, Matrix4fc mcProjection, Matrix4fc modelView, Matrix4fc dhProjection) {
		super(renderPass, new DhApiMat4f(mcProjection), new DhApiMat4f(modelView), new DhApiMat4f(dhProjection.mul(modelView, new Matrix4f()).invert()));
		mcInverseViewProjection = mcProjection.mul(modelView, new Matrix4f()).invert();
	}
}
