/*
 * Records the GL state in place before a guest draw, starts a host pass for a role and phase, and
 * captures the program, shaders and draw buffers the host bound, plus the view, projection and
 * texture matrices. Construct a pass first, then call activate, rebind, targets, materialBlend,
 * upload and primitive as needed, and close it last. activate can switch phases and re-capture the
 * program. upload sends the captured matrices to a guest program. close ends the host pass and
 * reapplies the state recorded at construction, even when a step fails.
 */
package dev.engine_room.flywheel.backend.engine.shaderpack;

import dev.engine_room.flywheel.api.material.Material;
import dev.engine_room.flywheel.api.visualization.VisualizationManager;
import dev.engine_room.flywheel.backend.engine.MaterialRenderState;
import dev.engine_room.flywheel.backend.gl.GlStateTracker;
import dev.engine_room.flywheel.backend.gl.shader.GlProgram;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL40;
import org.lwjgl.system.MemoryStack;

public final class GuestRenderPass implements AutoCloseable {
	/**
	 * Shared by every pass and read only in the constructor to find the eye position, so
	 * setRenderPartialTicks must run before a pass is built.
	 */
	private static float renderPartialTicks;

	public final boolean shadow;
	public final Matrix4f view = new Matrix4f();
	final GuestHost host;
	private final Matrix4f projection = new Matrix4f();
	private final Matrix4f originView = new Matrix4f();
	private final Vector3f originToCamera = new Vector3f();
	/**
	 * Eight 4x4 matrices, one per texture unit, with unit n starting at index n*16.
	 */
	private final float[] textureMatrices = new float[16 * 8];
	private final boolean culling;
	private final boolean depthTest;
	private final boolean depthWrite;
	private final int depthFunction;
	private final boolean polygonOffset;
	private final float polygonFactor;
	private final float polygonUnits;
	/**
	 * The four color write flags packed into bits red=1, green=2, blue=4, alpha=8. For example,
	 * all four enabled gives 15 and alpha alone gives 8.
	 */
	private final int colorMask;
	private final boolean alphaTest;
	private final int alphaFunction;
	private final float alphaReference;
	/** Incremented whenever a phase change captures a different host program. */
	public int epoch;
	private GuestRole role;
	private GuestPhase phase;
	private int nativeAlphaFunction;
	private float nativeAlphaReference;
	private int[] nativeBuffers;
	/**
	 * The last buffers sent to the host, so targets() skips calls whose buffers are unchanged.
	 */
	private int[] targetBuffers;
	/**
	 * Zero means the patch size has not been saved yet. GL never reports zero for it, so zero is a
	 * safe marker.
	 */
	private int savedPatchVertices;

	public GuestRenderPass(boolean translucent, boolean crumbling) {
		this(translucent, crumbling, null);
	}

	GuestRenderPass(GuestPhase terrainPhase) {
		this(false, false, terrainPhase);
	}

	/**
	 * GL state is read before host.begin, so close() restores the state from before the host pass.
	 * The phase comes from terrainPhase if it is set; otherwise crumbling wins over translucent.
	 * For example, translucent=true with crumbling=true gives DESTROY.
	 */
	private GuestRenderPass(boolean translucent, boolean crumbling, GuestPhase terrainPhase) {
		host = GuestHost.current();
		culling = GL11.glIsEnabled(GL11.GL_CULL_FACE);
		depthTest = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
		depthWrite = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
		depthFunction = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
		alphaTest = GL11.glIsEnabled(GL11.GL_ALPHA_TEST);
		alphaFunction = GL11.glGetInteger(GL11.GL_ALPHA_TEST_FUNC);
		alphaReference = GL11.glGetFloat(GL11.GL_ALPHA_TEST_REF);
		polygonOffset = GL11.glIsEnabled(GL11.GL_POLYGON_OFFSET_FILL);
		polygonFactor = GL11.glGetFloat(GL11.GL_POLYGON_OFFSET_FACTOR);
		polygonUnits = GL11.glGetFloat(GL11.GL_POLYGON_OFFSET_UNITS);
		try (var stack = MemoryStack.stackPush()) {
			var values = stack.malloc(4);
			GL11.glGetBooleanv(GL11.GL_COLOR_WRITEMASK, values);
			colorMask = (values.get(0) != 0 ? 1 : 0) |
					(values.get(1) != 0 ? 2 : 0) |
					(values.get(2) != 0 ? 4 : 0) |
					(values.get(3) != 0 ? 8 : 0);
		}
		shadow = host.shadow();
		phase = terrainPhase != null ? terrainPhase : crumbling
				? GuestPhase.DESTROY : translucent ? GuestPhase.TERRAIN_TRANSLUCENT : GuestPhase.BLOCK_ENTITIES;
		role = shadow ? phase.shadowPass() : phase.mainPass();
		host.begin(role, phase);
		// If anything fails after host.begin, the host is ended here, because the constructor
		// never returns and so close() cannot run.
		try {
			captureProgram();
			float[] values = new float[16];
			GL11.glGetFloatv(GL11.GL_MODELVIEW_MATRIX, values);
			view.set(values);
			GL11.glGetFloatv(GL11.GL_PROJECTION_MATRIX, values);
			projection.set(values);
			// Offset from the camera eye to the render origin.
			var minecraft = Minecraft.func_71410_x();
			var visualization = VisualizationManager.get(minecraft.field_71441_e);
			var origin = visualization.renderOrigin();
			var camera = minecraft.func_175606_aa();
			var eye = camera.func_174824_e(renderPartialTicks);
			// Worked example: origin x=16 with eye x=10.5 gives 5.5. The y value is the origin
			// minus the eye, plus camera.func_70047_e().
			originToCamera.set((float) (origin.func_177958_n() - eye.field_72450_a),
					(float) (origin.func_177956_o() - eye.field_72448_b + camera.func_70047_e()),
					(float) (origin.func_177952_p() - eye.field_72449_c));
			// JOML's translate post-multiplies, so coordinates relative to the render origin are
			// shifted by originToCamera before the view transform.
			originView.set(view).translate(originToCamera);
			// The loop switches units to read each texture matrix, so the caller's active unit is
			// saved here and put back afterwards.
			int active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
			for (int unit = 0; unit < 8; unit++) {
				GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
				GL11.glGetFloatv(GL11.GL_TEXTURE_MATRIX, values);
				System.arraycopy(values, 0, textureMatrices, unit * 16, 16);
			}
			GL13.glActiveTexture(active);
		} catch (RuntimeException | Error e) {
			host.end();
			throw e;
		}
	}

	public static void setRenderPartialTicks(float partialTicks) {
		renderPartialTicks = partialTicks;
	}

	public static boolean active() {
		return GuestHost.active();
	}

	public static boolean shadowActive() {
		return active() && GuestHost.current().shadow();
	}

	public Vector3f originToCamera() {
		return originToCamera;
	}

	GuestRole role() {
		return role;
	}

	void targets(int[] buffers) {
		// Compares contents, with null allowed, so a new array holding the same buffers does not
		// trigger another host call.
		if (!Arrays.equals(targetBuffers, buffers)) {
			host.targets(role, buffers);
			targetBuffers = buffers;
		}
	}

	void materialBlend(Material material) {
		// Targets are reset to the native buffers first, so the blend is set up against the host's
		// own attachments.
		targets(nativeBuffers);
		host.materialBlend(role, material, nativeBuffers);
	}

	/**
	 * Binds the host again without re-capturing the program, so the epoch stays the same. Targets
	 * are assumed to be back at the native buffers.
	 */
	public void rebind() {
		host.bind(role, phase);
		targetBuffers = nativeBuffers;
		GlStateTracker._setProgram(program);
	}

	/**
	 * Only a real phase change rebinds, re-captures the program and bumps the epoch. Asking for
	 * the current phase does nothing.
	 */
	public void activate(GuestPhase phase) {
		if (this.phase == phase) {
			return;
		}
		this.phase = phase;
		role = shadow ? phase.shadowPass() : phase.mainPass();
		host.bind(role, phase);
		captureProgram();
		epoch++;
	}

	/**
	 * The alpha state is read after the host binds. A disabled alpha test is recorded as
	 * GL_ALWAYS, so guest shaders can apply the same test unconditionally. Geometry and
	 * tessellation shaders may be 0; vertex and fragment shaders may not.
	 */
	private void captureProgram() {
		nativeAlphaFunction = GL11.glIsEnabled(GL11.GL_ALPHA_TEST)
				? GL11.glGetInteger(GL11.GL_ALPHA_TEST_FUNC) : GL11.GL_ALWAYS;
		nativeAlphaReference = GL11.glGetFloat(GL11.GL_ALPHA_TEST_REF);
		program = host.program(role);
		if (program == 0) {
			throw new IllegalStateException("Shader host did not bind a world program");
		}
		int[] shaders = host.shaders(role, program);
		vertexShader = shaders[0];
		fragmentShader = shaders[1];
		geometryShader = shaders[2];
		tessControlShader = shaders[3];
		tessEvaluationShader = shaders[4];
		if (vertexShader == 0 || fragmentShader == 0) {
			throw new IllegalStateException("Shader host world shader sources are unavailable");
		}
		// Re-capturing also resets targetBuffers, so the next targets() call compares against the
		// new program's buffers.
		nativeBuffers = host.drawBuffers(role);
		targetBuffers = nativeBuffers;
		GlStateTracker._setProgram(program);
	}

	/**
	 * Each call builds new inverse and transpose matrices from the current view and projection.
	 * Both inverses are sent under two uniform names.
	 */
	public void upload(GlProgram target) {
		target.setInt("_flw_nativeAlphaFunction", nativeAlphaFunction);
		target.setFloat("_flw_nativeAlphaReference", nativeAlphaReference);
		target.setMat4("flw_viewMat", view);
		target.setMat4("flw_viewMatInverse", new Matrix4f(view).invert());
		target.setMat4("_flw_packViewInverse", new Matrix4f(view).invert());
		target.setMat4("flw_viewMatTranspose", new Matrix4f(view).transpose());
		target.setMat4("_flw_packProjection", projection);
		target.setMat4("_flw_packProjectionInverse", new Matrix4f(projection).invert());
		target.setMat4("_flw_oitProjectionInverse", new Matrix4f(projection).invert());
		var mvp = new Matrix4f(projection).mul(view);
		target.setMat4("flw_modelViewProj", mvp);
		// invert() changes mvp in place, so the forward matrix is sent on the line above before it
		// is inverted.
		target.setMat4("flw_modelViewProjInverse", mvp.invert());
		// view matrix translated to the render origin
		target.setMat4("_flw_viewMatOriginRel", originView);
		// The normal matrix is the inverse-transpose of the upper 3x3 of the view.
		target.setMat3("flw_normalMatrix", new Matrix3f(view).invert().transpose());
		target.setVec3("_flw_originRelToCameraRel", originToCamera.x, originToCamera.y, originToCamera.z);
		// all eight texture matrices in one upload
		int location = target.getUniformLocation("flw_textureMatrix[0]");
		if (location >= 0) {
			// All 128 floats fill eight consecutive mat4 slots starting at element 0. A negative
			// location means the program has no such uniform, and the upload is skipped.
			GL20.glUniformMatrix4fv(location, false, textureMatrices);
		}
	}

	/**
	 * Tessellated draws use 4-vertex patches. The host's patch size is saved only on the first
	 * such call, so later calls cannot overwrite it with 4.
	 */
	int primitive(boolean tessellated) {
		if (!tessellated) {
			return GL11.GL_TRIANGLES;
		}
		if (savedPatchVertices == 0) {
			savedPatchVertices = GL11.glGetInteger(GL40.GL_PATCH_VERTICES);
		}
		GL40.glPatchParameteri(GL40.GL_PATCH_VERTICES, 4);
		return GL40.GL_PATCHES;
	}

	@Override
	public void close() {
		// The nested finally blocks make sure host.end, the storage restore and the state
		// reapplication all run even if an earlier step throws.
		try {
			if (savedPatchVertices != 0) {
				GL40.glPatchParameteri(GL40.GL_PATCH_VERTICES, savedPatchVertices);
			}
			MaterialRenderState.resetTexture();
		} finally {
			try {
				host.end();
			} finally {
				host.storage.restore();
				// Each captured flag picks one of two GlStateManager calls, and the captured
				// values are passed back unchanged.
				if (culling) GlStateManager.func_179089_o();
				else GlStateManager.func_179129_p();
				if (depthTest) GlStateManager.func_179126_j();
				else GlStateManager.func_179097_i();
				GlStateManager.func_179143_c(depthFunction);
				GlStateManager.func_179132_a(depthWrite);
				GlStateManager.func_179092_a(alphaFunction, alphaReference);
				if (alphaTest) GlStateManager.func_179141_d();
				else GlStateManager.func_179118_c();
				GlStateManager.func_179135_a((colorMask & 1) != 0, (colorMask & 2) != 0,
						(colorMask & 4) != 0, (colorMask & 8) != 0);
				GlStateManager.func_179136_a(polygonFactor, polygonUnits);
				if (polygonOffset) GlStateManager.func_179088_q();
				else GlStateManager.func_179113_r();
			}
		}
	}

	/**
	 * Set by captureProgram and replaced on each phase change.
	 */
	public int program;
	public int vertexShader;
	public int fragmentShader;
	public int geometryShader;
	public int tessControlShader;
	public int tessEvaluationShader;
}
