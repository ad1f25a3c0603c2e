// Stand-in for modern Minecraft's GameRenderState: what one frame renders, extracted before drawing: the options and the level.
package net.minecraft.client.renderer.state;

import net.minecraft.client.renderer.state.level.LevelRenderState;

public class GameRenderState {
	public final OptionsRenderState optionsRenderState = new OptionsRenderState();
	public final LevelRenderState levelRenderState = new LevelRenderState();
}
