package dev.engine_room.flywheel.impl.event;

import com.mojang.renderpearl.api.textures.GpuTextureView;

import dev.engine_room.flywheel.backend.compile.NativeOitScope;
import dev.engine_room.flywheel.backend.compile.OitInsertMode;
import dev.engine_room.flywheel.backend.compile.OitMode;
import dev.engine_room.flywheel.backend.engine.OitFrame;
import dev.engine_room.flywheel.backend.engine.SodiumTerrainOitReplay;
import dev.engine_room.flywheel.backend.engine.indirect.OitFramebuffer;
import dev.engine_room.flywheel.backend.engine.indirect.VkMlabBuffers;

import java.util.Objects;

import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.oit.OitRenderPassProvider;
import net.minecraft.client.renderer.oit.OitStage;

import org.jspecify.annotations.Nullable;

/// One level frame's native-OIT state: the chunk sections and prepared features to replay, the optional terrain
/// replay, and the parameters the chain prepared.
public final class NativeOitLevelFrame {
    public final ChunkSectionsToRender chunks;
    /// The terrain replay, or null when there is none.
    public @Nullable SodiumTerrainOitReplay terrain;
    /// The prepared feature frame.
    public final FeatureRenderDispatcher.PreparedFrame prepared;
    /**
     * Public and mutable so the chain can mark the cloud pass as handled for this frame.
     */
    public boolean customCloudHandled;

    private @Nullable Parameters parameters;

    public NativeOitLevelFrame(ChunkSectionsToRender chunks, FeatureRenderDispatcher.PreparedFrame prepared) {
        this.chunks = chunks;
        this.prepared = prepared;
    }

    /**
     * Throws if called before the chain stored its parameters for this frame.
     */
    public Parameters parameters() {
        return Objects.requireNonNull(parameters, "Native OIT replay before the chain prepared its parameters");
    }

    public void parameters(Parameters parameters) {
        this.parameters = parameters;
    }

    /// The parameters the chain prepared with. {@code cloud} may be null.
    public record Parameters(boolean waterMask, boolean renderClouds, GpuTextureView mainDepth, GpuTextureView blockAtlas,
                             OitRenderPassProvider.Parameters main, OitRenderPassProvider.Parameters terrain,
                             OitRenderPassProvider.@Nullable Parameters cloud) {
    }

    /// One replay's OIT state, taken from a native OIT scope or built for the depth-bounds insertion pass.
    public record Replay(OitStage stage, OitMode mode, boolean emission, @Nullable OitInsertMode insertMode,
                         @Nullable OitFramebuffer framebuffer, OitFrame frame, @Nullable VkMlabBuffers storage,
                         boolean engineBounds) {
        public static Replay of(NativeOitScope scope) {
            // Passes taken from a scope always carry engineBounds as true.
            return new Replay(scope.stage(), scope.mode(), scope.emission(), scope.insertMode(), scope.framebuffer(), scope.frame(), scope.storage(), true);
        }

        public static Replay insertBounds(OitFramebuffer framebuffer, OitFrame frame) {
            // The insertion pass writes depth ranges with no emission, insert mode or storage, and
            // engineBounds false.
            return new Replay(OitStage.DEPTH_BOUNDS, OitMode.DEPTH_RANGE, false, null, framebuffer, frame, null, false);
        }
    }
}
