// Stand-in for Minecraft 1.12.2's ICamera: the frustum a render pass culls against (only passed along here).
package net.minecraft.client.renderer.culling;

/**
 * Empty, unlike the game's interface, which takes a position and tests boxes against the frustum.
 */
public interface ICamera {
}
