// Stand-in for Iris's ShadowRenderingState: whether the shadow map is being drawn right now.
package net.irisshaders.iris.shadows;

public final class ShadowRenderingState {
	static boolean rendering;

	private ShadowRenderingState() {
	}

	public static boolean areShadowsCurrentlyBeingRendered() {
		return rendering;
	}
}
