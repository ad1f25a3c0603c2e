/*
 * Splits the main level render pass around the engine's work: after solid geometry the open pass
 * is closed, the render dispatcher runs its after-entities and before-crumbling hooks, and a new
 * pass is opened on the same render area and attachments. suspend and resume are used as a pair,
 * because the returned descriptor is the only link between the closed pass and its replacement.
 * requireSupported rejects option and backend combinations before any pass is touched.
 */
package dev.engine_room.flywheel.impl.event;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor;

import dev.engine_room.flywheel.api.backend.Backend;
import dev.engine_room.flywheel.backend.compile.NativeOitWarmup;
import dev.engine_room.flywheel.impl.BackendManagerImpl;
import dev.engine_room.flywheel.impl.visualization.VisualizationManagerImpl;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.Optional;

import net.minecraft.client.Minecraft;

import org.joml.Vector4fc;

public final class LevelRenderPassScope {
    private LevelRenderPassScope() {
    }

    public static RenderPass afterSolid(RenderPass pass, VisualizationManagerImpl manager, RenderContextImpl ctx) {
        // Runs before suspend, so an unsupported setup throws while the caller's pass is still
        // open.
        requireSupported(manager);

        var continuation = suspend(pass);
        manager.renderDispatcher().afterEntities(ctx);
        // The cast requires the level's destruction progress map to be a fastutil
        // Long2ObjectOpenHashMap; any other map type throws ClassCastException here.
        manager.renderDispatcher().beforeCrumbling(ctx, (Long2ObjectOpenHashMap) ctx.level().destructionProgress());
        return resume(continuation);
    }

    public static void requireSupported(VisualizationManagerImpl manager) {
        Backend backend = BackendManagerImpl.currentBackend();
        // With Improved Transparency on, the current backend must support native OIT. A shaderpack
        // guest is refused whenever the option is on, even on a backend that supports it.
        if (Minecraft.getInstance().gameRenderer.gameRenderState().optionsRenderState.improvedTransparency && !NativeOitWarmup.supports(backend)) {
            throw new UnsupportedOperationException("CrankShaft 26.3 native Improved Transparency does not support backend " + Backend.REGISTRY.getIdOrThrow(backend));
        }
        if (manager.isShaderPackGuest() && Minecraft.getInstance().gameRenderer.gameRenderState().optionsRenderState.improvedTransparency) {
            throw new UnsupportedOperationException("Iris shaderpacks own translucency and require native Improved Transparency to remain disabled");
        }
    }

    public static RenderPassDescriptor suspend(RenderPass pass) {
        RenderPassDescriptor continuation = continuation(pass);
        pass.close();
        return continuation;
    }

    public static RenderPass resume(RenderPassDescriptor descriptor) {
        var resumed = RenderSystem.getDevice().createCommandEncoder().createRenderPass(descriptor);
        // The new pass starts without the default uniforms, so they are bound again here.
        RenderSystem.bindDefaultUniforms(resumed);
        return resumed;
    }

    private static RenderPassDescriptor continuation(RenderPass pass) {
        var descriptor = ((RenderPassDescriptorAccess) pass).flywheel$descriptor();
        // Only the render area and the attachment texture views are copied from the original
        // descriptor.
        var builder = RenderPassDescriptor.builder(() -> "Main after engine").withRenderArea(descriptor.renderArea());
        for (RenderPassDescriptor.Attachment<Optional<Vector4fc>> attachment : descriptor.colorAttachments()) {
            // A null slot is kept as an unused attachment, so later color attachments keep the
            // same indices as in the original pass.
            if (attachment == null) {
                builder.withUnusedColorAttachment();
            } else {
                builder.withColorAttachment(attachment.textureView());
            }
        }
        if (descriptor.depthAttachment() != null) {
            builder.withDepthAttachment(descriptor.depthAttachment().textureView());
        }
        return builder.build();
    }
}
