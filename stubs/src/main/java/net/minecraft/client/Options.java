// Stand-in for modern Minecraft's Options: the client options the renderers read (render distance, clouds, Improved Transparency).
package net.minecraft.client;

public final class Options {
	/** Render distance in chunks. */
	private final OptionInstance<Integer> renderDistance = new OptionInstance<>("renderDistance", 8, value -> {
	});
	private final OptionInstance<CloudStatus> cloudStatus = new OptionInstance<>("renderClouds", CloudStatus.FANCY, value -> {
	});
	/**
	 * Translucency composited order-independently. The stand-in has only this path, so turning it
	 * off changes what the frame's options state reports, not how translucency is drawn.
	 */
	private final OptionInstance<Boolean> improvedTransparency = new OptionInstance<>("improvedTransparency", true, value -> {
	});

	/**
	 * Its listener does nothing here, unlike the game's, which marks the level renderer for
	 * update.
	 */
	public OptionInstance<Integer> renderDistance() {
		return renderDistance;
	}

	public OptionInstance<CloudStatus> cloudStatus() {
		return cloudStatus;
	}

	public OptionInstance<Boolean> improvedTransparency() {
		return improvedTransparency;
	}

	/** The render distance in chunks (no server limits it here). */
	public int getEffectiveRenderDistance() {
		return renderDistance.get();
	}
}
