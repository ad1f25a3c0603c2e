/*
 * Opens render passes for native OIT replays under the currently active NativeOitScope. If the
 * scope has an owner, the owner lends out a pass. Otherwise a new pass is built from the scope's
 * descriptor, with depth taken from the OIT parameters, and the OIT bindings are then attached for
 * the scope's backend. create requires an active scope, and callers can check that with active
 * first.
 */
package dev.engine_room.flywheel.impl.event;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import dev.engine_room.flywheel.backend.compile.NativeOitScope;
import dev.engine_room.flywheel.backend.compile.OitMode;
import dev.engine_room.flywheel.backend.compile.VkNativeOitPipelines;
import dev.engine_room.flywheel.backend.engine.OitFrame;
import dev.engine_room.flywheel.backend.engine.indirect.OitFramebuffer;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.client.renderer.oit.OitRenderPassProvider;

import org.joml.Vector4fc;
import org.jspecify.annotations.Nullable;

public final class NativeOitRenderPassScope {
    private NativeOitRenderPassScope() {
    }

    public static boolean active() {
        return NativeOitScope.active() != null;
    }

    public static RenderPass create(Supplier<String> label, OitRenderPassProvider.Parameters parameters) {
        // create assumes active() is true; with no active scope, the dereference on the next line
        // throws.
        NativeOitScope scope = NativeOitScope.active();
        if (scope.owner() != null) {
            return scope.owner().borrow(label);
        }

        RenderPassDescriptor descriptor = scope.descriptor();
        OitMode mode = scope.mode();
        OitFramebuffer framebuffer = scope.framebuffer();
        var builder = RenderPassDescriptor.builder(() -> "flywheel:native_oit/" + label.get()).withRenderArea(descriptor.renderArea());
        List<@Nullable GpuTextureView> colors = new ArrayList<>();
        for (RenderPassDescriptor.Attachment<Optional<Vector4fc>> attachment : descriptor.colorAttachments()) {
            // In DEPTH_RANGE mode only the first color slot is redirected to the framebuffer's
            // depth-bounds view. For example, two slots become the depth-bounds view followed by
            // the second slot's own view, while every other mode keeps each slot's own view.
            GpuTextureView view = attachment == null ? null : mode == OitMode.DEPTH_RANGE && colors.isEmpty() ? framebuffer.depthBoundsView() : attachment.textureView();
            if (view == null) {
                builder.withUnusedColorAttachment();
            } else {
                builder.withColorAttachment(view);
            }
            // The list keeps null entries too, so the Vulkan binding sees the same slot order as
            // the pass.
            colors.add(view);
        }
        // Depth comes from the OIT parameters, not from the scope descriptor's depth attachment.
        GpuTextureView depth = parameters.depthTextureView;
        builder.withDepthAttachment(depth);

        RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(builder.build());
        RenderSystem.bindDefaultUniforms(pass);
        // Vulkan binds the color list and depth itself; otherwise OIT reads are bound only when
        // the scope has a framebuffer.
        if (scope.vulkan()) {
            VkNativeOitPipelines.bindPass(colors, depth);
        } else if (framebuffer != null) {
            OitFrame frame = scope.frame();
            framebuffer.bindOitReads(pass, mode, frame.blueNoiseView(), frame.oitSampler(), frame.noiseSampler());
        }
        return pass;
    }
}
