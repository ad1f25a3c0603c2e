/*
 * Helpers that keep snapshot copies of render textures. snapshot first makes sure the destination
 * matches the source in size and format. Depth formats are then copied by drawing through a
 * depth-copy program with the source bound as depth, and other formats by a transfer copy. A
 * replaced or discarded view is closed together with its texture through the backend's retire.
 */
package dev.engine_room.flywheel.iris.engine;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.List;
import java.util.Map;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.backend.SyncCommand;

final class ExperimentalReplayTextures {
    private ExperimentalReplayTextures() {
    }

    static GpuTextureView snapshot(GpuTextureView old, GpuTextureView source, ExperimentalReplayProgram depthCopy, GpuBuffer indices, GpuBufferSlice command) {
        old = ensure(old, source);
        if (source.texture().getFormat().hasDepthAspect()) {
            // Draws with no color attachments and old as the depth target, at layer 0, sampling
            // source under the name depth.
            depthCopy.draw(List.of(), old, Map.of("depth", source), indices, command, 0);
        } else {
            copy(source, old);
        }
        return old;
    }

    static GpuTextureView ensure(GpuTextureView old, GpuTextureView source) {
        // A missing texture or any difference in width, height or format creates a new texture;
        // otherwise old is returned unchanged.
        if (old == null || old.getWidth(0) != source.getWidth(0) || old.getHeight(0) != source.getHeight(0) || old.texture().getFormat() != source.texture().getFormat()) {
            if (old != null) {
                retire(old);
            }
            // 15: texture usage flags
            var texture = RenderSystem.getDevice().createTexture("flywheel material replay snapshot", 15, source.texture().getFormat(), source.getWidth(0), source.getHeight(0), 1, 1);
            old = RenderSystem.getDevice().createTextureView(texture);
        }
        return old;
    }

    static void copy(GpuTextureView source, GpuTextureView destination) {
        // A transfer read of source and a transfer write of destination are recorded in the
        // barrier before the copy of the source's full level-0 size.
        Iris.getRenderBackend().createSync().read(source, SyncCommand.Access.TRANSFER).write(destination, SyncCommand.Access.TRANSFER).nextIs(SyncCommand.Stage.TRANSFER).run();
        Iris.getRenderBackend().commands().copyTexture(source.texture(), destination.texture(), source.getWidth(0), source.getHeight(0));
    }

    static void retire(GpuTextureView view) {
        var texture = view.texture();
        // The view and its texture are closed together in one deferred action, the view first.
        Iris.getRenderBackend().retire(() -> {
            view.close();
            texture.close();
        });
    }
}
