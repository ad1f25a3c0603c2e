// Stand-in for OptiFine 1.12.2's FlipTextures: which bank (main or alternate) each colour target is read from.
package net.optifine.shaders;

import java.nio.IntBuffer;
import java.util.Arrays;

public class FlipTextures {
	/** True where a target is read from its alternate bank (and so written to its main bank). */
	public final boolean[] flips;
	private final IntBuffer textures;

	/** The first count textures are the main banks and the next count the alternate banks. */
	public FlipTextures(IntBuffer textures, int count) {
		this.textures = textures;
		flips = new boolean[count];
	}

	public void flip(int index) {
		flips[index] = !flips[index];
	}

	/** The texture the target is read from. */
	int getA(int index) {
		return textures.get(flips[index] ? index + flips.length : index);
	}

	/** The texture the target is written to. */
	int getB(int index) {
		return textures.get(flips[index] ? index : index + flips.length);
	}

	void reset() {
		Arrays.fill(flips, false);
	}
}
