/*
 * Mixin accessor for three private SodiumWorldRenderer fields: the section manager, the uniform
 * buffer manager and the last fog parameters. SodiumChunkSectionMixin reads these through casts to
 * drive Flywheel's terrain drawing and feed GuestTerrainGate.
 */
package dev.engine_room.flywheel.impl.mixin.sodium;

import net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager;
import net.caffeinemc.mods.sodium.client.render.chunk.UniformBufferManager;
import net.caffeinemc.mods.sodium.client.util.FogParameters;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(SodiumWorldRenderer.class)
public interface SodiumWorldRendererAccessor {
    /**
     * SodiumChunkSectionMixin treats a null result as having no sections and returns before
     * drawing anything.
     */
    @Accessor("renderSectionManager")
    RenderSectionManager flywheel$getRenderSectionManager();

    @Accessor("uniformBufferManager")
    UniformBufferManager flywheel$uniformBufferManager();

    /**
     * Passed together with the section matrices when the uniform buffer is updated.
     */
    @Accessor("lastFogParameters")
    FogParameters flywheel$lastFogParameters();
}
