// Stand-in for Iris's UniformUpdateFrequency: how often a uniform changes (the buffer holder re-reads every uniform on each update).
package net.irisshaders.iris.gl.uniform;

/**
 * There is no PER_TICK here, unlike Iris, whose enum also has it.
 */
public enum UniformUpdateFrequency {
	ONCE, PER_FRAME, CUSTOM
}
