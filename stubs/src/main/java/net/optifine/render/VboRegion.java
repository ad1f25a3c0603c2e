// Stand-in for OptiFine 1.12.2's VboRegion: one GL buffer shared by the chunk layers of a render region.
package net.optifine.render;

public class VboRegion {
	public int glBufferId;
}
