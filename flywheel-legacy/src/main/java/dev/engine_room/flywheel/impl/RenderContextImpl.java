package dev.engine_room.flywheel.impl;

import dev.engine_room.flywheel.api.backend.RenderContext;

import net.minecraft.client.renderer.RenderGlobal;
import net.minecraft.entity.Entity;
import net.minecraft.world.World;

/**
 * The render context of one level render (or one shadow pass of it).
 */
public record RenderContextImpl(RenderGlobal renderer, World level, Entity camera, float partialTick)
		implements RenderContext {
	public static RenderContextImpl create(RenderGlobal renderer, World level, Entity camera, float partialTick) {
		// Stores the references as given, without checks.
		return new RenderContextImpl(renderer, level, camera, partialTick);
	}
}
