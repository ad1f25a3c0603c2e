/*
 * Gets and sets the RenderPassDescriptor kept on a render pass cast to this type.
 */
package dev.engine_room.flywheel.impl.event;

import com.mojang.renderpearl.api.commands.RenderPassDescriptor;

public interface RenderPassDescriptorAccess {
    RenderPassDescriptor flywheel$descriptor();

    void flywheel$descriptor(RenderPassDescriptor descriptor);
}
