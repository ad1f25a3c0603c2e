/*
 * Declares, for Vulkan, a translucent terrain mesh strategy that works through a
 * VkTerrainDrawManager: a cull step given the depth texture and viewport size, a draw recorded
 * into a VkCommandBuffer by OitMode with an OitFramebuffer, and an MLAB draw by OitInsertMode
 * using VkMlabBuffers.
 */
package dev.engine_room.flywheel.backend.engine.terrain;

import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import dev.engine_room.flywheel.backend.compile.OitInsertMode;
import dev.engine_room.flywheel.backend.compile.OitMode;
import dev.engine_room.flywheel.backend.engine.indirect.OitFramebuffer;
import dev.engine_room.flywheel.backend.engine.indirect.VkMlabBuffers;

import org.lwjgl.vulkan.VkCommandBuffer;

public interface VkTerrainTranslucentMeshDrawStrategy {
    /**
     * Width and height give the viewport size, passed separately from the depth texture.
     */
    void prepareCull(VkTerrainDrawManager drawManager, GpuTexture depthTexture, int viewportWidth, int viewportHeight);

    void draw(VkTerrainDrawManager drawManager, OitMode oitMode, VkCommandBuffer commandBuffer, OitFramebuffer oitFramebuffer, boolean colorBackup, GpuTextureView depthTexture, GpuTextureView colorTexture, GpuSampler colorTextureSampler, GpuSampler lightTextureSampler, boolean canvasInUse);

    void drawMlab(VkTerrainDrawManager drawManager, OitInsertMode insertMode, VkCommandBuffer commandBuffer, boolean colorBackup, VkMlabBuffers mlabBuffers, GpuTextureView colorTextureView, GpuSampler lightTextureSampler);
}
