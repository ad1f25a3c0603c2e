/*
 * Accepts a depth format, given as an int, through one setter.
 */
package dev.engine_room.flywheel.impl.extension;

public interface VulkanStencilPassAccess {

    void flywheel$depthFormat(int depthFormat);

}
