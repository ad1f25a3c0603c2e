// Stand-in for Iris's AlphaTest: fragments with alpha below the reference are discarded (reference 0: none).
package net.irisshaders.iris.gl.blending;

/**
 * This holds only a reference, while Iris's AlphaTest also carries a comparison function.
 */
public record AlphaTest(float reference) {
}
