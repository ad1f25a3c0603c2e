// Stand-in for Iris's ViewportData: a pass's viewport as fractions of its target: scale and offset.
package net.irisshaders.iris.gl.framebuffer;

public record ViewportData(float scale, float viewportX, float viewportY) {
}
