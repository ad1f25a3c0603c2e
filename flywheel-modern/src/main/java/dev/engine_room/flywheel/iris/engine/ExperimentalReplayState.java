/*
 * Holds static, process-wide replay state: the current layer, whether a replay is running, an
 * opaque depth view, and a lazily created R32_UINT texture of per-pixel layer ids. layerNodes
 * recreates that texture whenever the main render target's size changes and hands the old texture
 * to the backend's retire. release drops the texture and resets the other fields to their
 * defaults.
 */
package dev.engine_room.flywheel.iris.engine;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import net.irisshaders.iris.Iris;
import net.minecraft.client.Minecraft;

public final class ExperimentalReplayState {
    public static int layer;
    public static boolean replaying;
    public static GpuTextureView opaqueDepth;
    private static GpuTexture nodes;
    private static GpuTextureView nodeView;

    private ExperimentalReplayState() {
    }

    public static GpuTextureView layerNodes() {
        var target = Minecraft.getInstance().gameRenderer.mainRenderTarget();
        // Only the size is compared, because the format and flags used below are fixed, so a
        // texture of matching size is reused.
        if (nodes == null || nodes.getWidth(0) != target.width || nodes.getHeight(0) != target.height) {
            releaseImage();
            // 1048588: texture usage flags
            nodes = RenderSystem.getDevice().createTexture("flywheel replay layer ids", 1048588, GpuFormat.R32_UINT, target.width, target.height, 1, 1);
            nodeView = RenderSystem.getDevice().createTextureView(nodes);
        }
        return nodeView;
    }

    public static void release() {
        releaseImage();
        layer = 0;
        replaying = false;
        opaqueDepth = null;
    }

    /**
     * The current view and texture are copied into locals so the deferred close acts on them and
     * not on the fields that are set to null next.
     */
    private static void releaseImage() {
        if (nodes != null) {
            var oldView = nodeView;
            var oldTexture = nodes;
            Iris.getRenderBackend().retire(() -> {
                oldView.close();
                oldTexture.close();
            });
            nodes = null;
            nodeView = null;
        }
    }
}
