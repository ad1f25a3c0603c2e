/*
 * Adds per-section flags recording whether Flywheel drew Sodium's terrain itself. The opaque and
 * shadow prepare calls reset the opaque flag, fetch Sodium's section manager, push the camera
 * position and freshly updated uniforms to GuestTerrainGate, and then record the visualization
 * manager's result. The translucent call records its own result, and the wrapper around
 * drawChunkLayer in renderGroup reads both flags. For the flags to describe the current frame,
 * those calls have to run before renderGroup issues its layer draws.
 */
package dev.engine_room.flywheel.impl.mixin.sodium;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.textures.GpuSampler;

import dev.engine_room.flywheel.backend.engine.terrain.GuestTerrainGate;
import dev.engine_room.flywheel.impl.extension.SodiumChunkSectionExtension;
import dev.engine_room.flywheel.impl.visualization.VisualizationManagerImpl;

import net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.ChunkRenderMatrices;
import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager;
import net.caffeinemc.mods.sodium.client.render.chunk.UniformBufferManager;
import net.caffeinemc.mods.sodium.client.render.viewport.CameraTransform;
import net.caffeinemc.mods.sodium.client.util.SodiumChunkSection;
import net.minecraft.client.renderer.chunk.ChunkSectionLayerGroup;
import net.minecraft.client.renderer.oit.OitStage;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Skips Sodium's opaque and translucent terrain draws once Flywheel has drawn them itself.
 */
@Mixin(SodiumChunkSection.class)
abstract class SodiumChunkSectionMixin implements SodiumChunkSectionExtension {
    @Shadow
    @Final
    private SodiumWorldRenderer renderer;
    @Shadow
    @Final
    private ChunkRenderMatrices matrices;
    @Shadow
    @Final
    private double x;
    @Shadow
    @Final
    private double y;
    @Shadow
    @Final
    private double z;

    /**
     * Written by both the opaque and the shadow prepare paths; when true, the OPAQUE layer draw is
     * skipped.
     */
    @Unique
    private boolean flywheel$opaqueDrawn;
    /**
     * Written only by flywheel$renderTranslucent; when true, the TRANSLUCENT layer draw is
     * skipped.
     */
    @Unique
    private boolean flywheel$translucentDrawn;

    @Override
    public void flywheel$prepareOpaque(VisualizationManagerImpl manager) {
        // Cleared first so that an early return with no section manager leaves Sodium drawing
        // opaque terrain itself.
        this.flywheel$opaqueDrawn = false;
        var sections = ((SodiumWorldRendererAccessor) this.renderer).flywheel$getRenderSectionManager();
        if (sections == null) {
            return;
        }
        // When the gate is off, no camera or uniforms are pushed and the manager works only from
        // the matrices and sections.
        if (GuestTerrainGate.enabled()) {
            // The section's double position is handed on as the transform's int and frac
            // components.
            var transform = new CameraTransform(this.x, this.y, this.z);
            GuestTerrainGate.setSodiumCamera(transform.intX, transform.intY, transform.intZ, transform.fracX, transform.fracY, transform.fracZ);

            var uniforms = ((SodiumWorldRendererAccessor) this.renderer).flywheel$uniformBufferManager();
            // Updated with the current matrices and last fog parameters before the buffer is read,
            // so the gate receives this section's values.
            uniforms.update(this.matrices, ((SodiumWorldRendererAccessor) this.renderer).flywheel$lastFogParameters());
            GuestTerrainGate.setSodiumUniforms(uniforms.getUniformBuffer(), uniforms.getSectionTimeInfo());
        }
        this.flywheel$opaqueDrawn = manager.renderOpaqueSolidTerrain(this.matrices, sections);
    }

    @Override
    public void flywheel$prepareShadow(VisualizationManagerImpl manager) {
        // Unlike the opaque path, the gate is not checked here, so the camera and uniforms are
        // always pushed. The result goes into the opaque flag, so drawing shadow terrain also
        // suppresses Sodium's OPAQUE draw.
        this.flywheel$opaqueDrawn = false;

        var sections = ((SodiumWorldRendererAccessor) this.renderer).flywheel$getRenderSectionManager();
        if (sections == null) {
            return;
        }

        var transform = new CameraTransform(this.x, this.y, this.z);
        GuestTerrainGate.setSodiumCamera(transform.intX, transform.intY, transform.intZ, transform.fracX, transform.fracY, transform.fracZ);

        var uniforms = ((SodiumWorldRendererAccessor) this.renderer).flywheel$uniformBufferManager();
        uniforms.update(this.matrices, ((SodiumWorldRendererAccessor) this.renderer).flywheel$lastFogParameters());
        GuestTerrainGate.setSodiumUniforms(uniforms.getUniformBuffer(), uniforms.getSectionTimeInfo());

        this.flywheel$opaqueDrawn = manager.renderShadowTerrain(this.matrices, sections);
    }

    @Override
    public void flywheel$renderTranslucent(VisualizationManagerImpl manager, GpuSampler lightmapSampler) {
        // Overwritten on each call, so a false result lets Sodium draw translucent terrain again.
        this.flywheel$translucentDrawn = manager.renderTranslucentOitSodium(this.renderer, this.matrices, this.x, this.y, this.z, lightmapSampler);
    }

    /**
     * With require = 1, mixin application fails if drawChunkLayer is not found inside renderGroup,
     * instead of silently skipping nothing.
     */
    @WrapOperation(method = "renderGroup", at = @At(value = "INVOKE", target = "Lnet/caffeinemc/mods/sodium/client/render/SodiumWorldRenderer;drawChunkLayer(Lcom/mojang/renderpearl/api/commands/RenderPass;Lnet/minecraft/client/renderer/chunk/ChunkSectionLayerGroup;Lnet/caffeinemc/mods/sodium/client/render/chunk/ChunkRenderMatrices;DDDLcom/mojang/renderpearl/api/textures/GpuSampler;Lnet/minecraft/client/renderer/oit/OitStage;)V"), require = 1)
    private void flywheel$skipOwnedTerrain(SodiumWorldRenderer renderer, RenderPass pass, ChunkSectionLayerGroup layer, ChunkRenderMatrices matrices, double x, double y, double z, GpuSampler lightmapSampler, @Nullable OitStage oitStage, Operation<Void> original) {
        // Only OPAQUE and TRANSLUCENT are checked; any other layer group always falls through. For
        // example, TRANSLUCENT with flywheel$translucentDrawn true returns without drawing.
        if ((layer == ChunkSectionLayerGroup.OPAQUE && this.flywheel$opaqueDrawn) ||
                (layer == ChunkSectionLayerGroup.TRANSLUCENT && this.flywheel$translucentDrawn)) {
            return;
        }
        // Otherwise Sodium's draw runs with every argument unchanged, including a null oitStage.
        original.call(renderer, pass, layer, matrices, x, y, z, lightmapSampler, oitStage);
    }
}
