/*
 * Copies shadow-culling inputs from the host and pass in prepare, then sends them as uniforms in
 * upload, so prepare must run first.
 */
package dev.engine_room.flywheel.backend.engine.shaderpack;

import dev.engine_room.flywheel.backend.gl.shader.GlProgram;

import org.lwjgl.opengl.GL20;

final class GuestShadowCull {
	static final int MAX_PLANES = 13;
	/**
	 * Four floats per plane; upload sends all MAX_PLANES entries alongside planeCount.
	 */
	private final float[] planes = new float[MAX_PLANES * 4];
	private int planeCount;
	private float distance;
	private float x;
	private float y;
	private float z;

	void prepare(GuestRenderPass pass) {
		this.planeCount = pass.host.shadowPlanes(planes);
		this.distance = pass.host.shadowDistance();
		var offset = pass.originToCamera();
		this.x = offset.x;
		this.y = offset.y;
		this.z = offset.z;
	}

	void upload(GlProgram program) {
		program.bind();
		program.setInt("_flw_shadowPlaneCount", planeCount);
		program.setFloat("_flw_shadowDistance", distance);
		program.setVec3("_flw_shadowOriginOffset", x, y, z);
		if (planeCount > 0) {
			GL20.glUniform4fv(program.getUniformLocation("_flw_shadowPlanes[0]"), planes);
		}
	}
}
