/*
 * Bridges Distant Horizons render events to the LOD fade mask. prepare multiplies the game
 * projection by its model-view matrix, inverts the result, and hands it to LodDepthPass with the
 * transparent-pass flag; mask and maskGlId expose the filled texture.
 */
package dev.engine_room.flywheel.impl.compat;

import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.backend.opengl.GlTexture;
import com.seibel.distanthorizons.api.enums.rendering.EDhApiRenderPass;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiRenderParam;
import com.seibel.distanthorizons.api.objects.math.DhApiMat4f;

import org.joml.Matrix4f;

public final class DistantHorizonsFade {
	private static final float[] VALUES = new float[16];

	private DistantHorizonsFade() {
	}

	public static void prepare(DhApiRenderParam params) {
		LodDepthPass.prepareFadeMask(params.renderPass == EDhApiRenderPass.TRANSPARENT, joml(params.mcProjectionMatrix).mul(joml(params.mcModelViewMatrix)).invert());
	}

	public static GpuTexture mask() {
		return LodDepthPass.fadeMask();
	}

	public static int maskGlId() {
		return ((GlTexture) LodDepthPass.fadeMask()).glId();
	}

	/**
	 * Loads through the one static VALUES array, so concurrent calls would overwrite each other;
	 * Matrix4f.set reads the array column by column, and the transpose turns that into the array's
	 * row order.
	 */
	static Matrix4f joml(DhApiMat4f matrix) {
		matrix.putValuesInArray(VALUES);
		return new Matrix4f().set(VALUES).transpose();
	}
}
