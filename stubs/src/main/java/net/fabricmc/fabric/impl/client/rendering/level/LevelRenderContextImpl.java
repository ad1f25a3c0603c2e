// Stand-in for Fabric API's LevelRenderContextImpl: the context of one level frame that the level render events hand their listeners (the game's LevelRenderer keeps one in its field renderContext).
package net.fabricmc.fabric.impl.client.rendering.level;

public class LevelRenderContextImpl {
}
