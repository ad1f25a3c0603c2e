// Stand-in for modern Minecraft's OptionsRenderState: the options a frame renders with, copied from Options when the frame starts.
package net.minecraft.client.renderer.state;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.Options;

public class OptionsRenderState {
	public CloudStatus cloudStatus = CloudStatus.OFF;
	/** In chunks. */
	public int renderDistance;
	public boolean improvedTransparency;

	public void extract(Options options) {
		cloudStatus = options.cloudStatus().get();
		renderDistance = options.getEffectiveRenderDistance();
		improvedTransparency = options.improvedTransparency().get();
	}
}
