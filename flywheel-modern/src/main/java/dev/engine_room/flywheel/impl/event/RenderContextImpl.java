package dev.engine_room.flywheel.impl.event;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

import dev.engine_room.flywheel.api.backend.RenderContext;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * The level render in progress, captured where the engine joins it.
 */
public record RenderContextImpl(LevelRenderer renderer, ClientLevel level, Matrix4fc modelView, Vector3dc cameraPos,
		GpuBufferSlice projection) implements RenderContext {
	/**
	 * Captures the frame's camera and projection as they are now. The matrix and the position are
	 * copies, so later changes to the stack or the camera do not reach the context.
	 */
	public static RenderContextImpl captureCurrent(LevelRenderer renderer, ClientLevel level, Matrix4fc modelViewStack) {
		var camera = Minecraft.getInstance().gameRenderer.gameRenderState().levelRenderState.cameraRenderState;
		// The stack matrix is copied before the multiply, so the caller's modelViewStack is left
		// unchanged. The camera's view rotation is applied on the right of the stack transform.
		var modelView = new Matrix4f(modelViewStack).mul(camera.viewRotation);
		// The projection is whatever buffer slice RenderSystem holds at the moment of capture.
		return new RenderContextImpl(renderer, level, modelView, new Vector3d(camera.pos), RenderSystem.getProjectionMatrixBuffer());
	}
}
