// Stand-in for Iris's ImmediateState: render-thread flags about immediate-mode drawing.
package net.irisshaders.iris.vertices;

public final class ImmediateState {
	/** While set, draws are not treated as starting a new world pass. */
	public static boolean temporarilyIgnorePass;

	private ImmediateState() {
	}
}
