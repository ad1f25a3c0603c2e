package dev.engine_room.flywheel.api.backend;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

import net.minecraft.client.multiplayer.ClientLevel;

import org.joml.Matrix4fc;
import org.joml.Vector3dc;

/**
 * The state of the level render an engine draws into.
 */
public interface RenderContext {
	/**
	 * The level whose render is in progress.
	 */
	ClientLevel level();

	/**
	 * The camera's view: the model-view stack times the camera's rotation. Positions are taken
	 * relative to {@link #cameraPos()}.
	 */
	Matrix4fc modelView();

	/**
	 * The camera's position in the world. Instance positions are made relative to it before
	 * modelView applies.
	 */
	Vector3dc cameraPos();

	/**
	 * The frame's projection uniform block ({@code Projection}), as the game's passes bind it.
	 */
	GpuBufferSlice projection();
}
