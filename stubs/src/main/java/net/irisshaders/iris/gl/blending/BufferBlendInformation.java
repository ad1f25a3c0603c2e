// Stand-in for Iris's BufferBlendInformation: the blend mode one draw buffer (colortex index) of a program uses instead of the program's.
package net.irisshaders.iris.gl.blending;

public record BufferBlendInformation(int index, BlendMode blendMode) {
}
