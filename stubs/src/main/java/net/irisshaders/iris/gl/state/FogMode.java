// Stand-in for Iris's FogMode: how a program's fog is computed, given to the fogMode uniform.
package net.irisshaders.iris.gl.state;

public enum FogMode {
	OFF, PER_VERTEX, PER_FRAGMENT
}
