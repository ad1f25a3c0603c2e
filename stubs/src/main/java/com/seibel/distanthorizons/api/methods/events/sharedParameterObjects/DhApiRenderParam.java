// Stand-in for Distant Horizons' DhApiRenderParam: one LoD pass's matrices: the game's projection and (camera-relative, rotation only) model-view, and the inverse of DH's own model-view-projection.
package com.seibel.distanthorizons.api.methods.events.sharedParameterObjects;

import com.seibel.distanthorizons.api.enums.rendering.EDhApiRenderPass;
import com.seibel.distanthorizons.api.objects.math.DhApiMat4f;

public class DhApiRenderParam {
	public final EDhApiRenderPass renderPass;
	public final DhApiMat4f mcProjectionMatrix;
	public final DhApiMat4f mcModelViewMatrix;
	/** Turns DH's clip coordinates (the LoD depth texture's) back into camera-relative positions. */
	public final DhApiMat4f dhInverseMvmProjectionMatrix;

	public DhApiRenderParam(EDhApiRenderPass renderPass, DhApiMat4f mcProjectionMatrix, DhApiMat4f mcModelViewMatrix, DhApiMat4f dhInverseMvmProjectionMatrix) {
		this.renderPass = renderPass;
		this.mcProjectionMatrix = mcProjectionMatrix;
		this.mcModelViewMatrix = mcModelViewMatrix;
		this.dhInverseMvmProjectionMatrix = dhInverseMvmProjectionMatrix;
	}
}
