/*
 * Declares a strategy for drawing translucent terrain meshes from a TerrainDrawDispatcher: one
 * method prepares commands, and two draw into a RenderPass, one by OitMode with an OitFramebuffer,
 * one by OitInsertMode onto a color texture.
 */
package dev.engine_room.flywheel.backend.engine.terrain;

import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import dev.engine_room.flywheel.backend.compile.OitInsertMode;
import dev.engine_room.flywheel.backend.compile.OitMode;
import dev.engine_room.flywheel.backend.engine.indirect.OitFramebuffer;

public interface TerrainTranslucentMeshDrawStrategy {
    void prepareCommands(TerrainDrawDispatcher dispatcher);

    /**
     * Takes separate samplers for the blit, light texture and light LUT, alongside the translucent
     * and depth texture views.
     */
    void draw(TerrainDrawDispatcher dispatcher, RenderPass pass, OitMode oitMode, OitFramebuffer oitMrtFramebuffer, boolean colorBackup, GpuTextureView translucent, GpuTextureView depthTexture, GpuSampler blit, GpuSampler lightTexture, GpuSampler lightLut);

    void drawInsert(TerrainDrawDispatcher dispatcher, RenderPass pass, OitInsertMode insertMode, boolean colorBackup, GpuTextureView colorTexture, GpuSampler blit);
}
