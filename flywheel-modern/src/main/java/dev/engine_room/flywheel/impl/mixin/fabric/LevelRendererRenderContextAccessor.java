/*
 * Mixin accessor that exposes LevelRenderer's private renderContext field so FlwImplXplatImpl can
 * pass it to Fabric's after-translucent-features event.
 */
package dev.engine_room.flywheel.impl.mixin.fabric;

import net.fabricmc.fabric.impl.client.rendering.level.LevelRenderContextImpl;
import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = LevelRenderer.class, priority = 900)
public interface LevelRendererRenderContextAccessor {
    @Accessor("renderContext")
    LevelRenderContextImpl flywheel$renderContext();
}
