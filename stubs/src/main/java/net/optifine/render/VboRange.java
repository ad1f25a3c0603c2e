// Stand-in for OptiFine 1.12.2's VboRange: a chunk layer's slice of a shared region buffer, in vertices.
package net.optifine.render;

public class VboRange {
	/**
	 * Nothing in this stub sets position or size, so both read 0; OptiFine's VboRange has setters.
	 */
	private int position;
	private int size;

	public int getPosition() {
		return position;
	}

	public int getSize() {
		return size;
	}
}
