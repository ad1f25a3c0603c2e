// Stand-in for OptiFine 1.12.2's VboRegion: one GL buffer shared by the chunk layers of a render region.
package net.optifine.render;

import org.lwjgl.opengl.GL15;

public class VboRegion {
	public int glBufferId;

	public VboRegion() {
		glBufferId = GL15.glGenBuffers();
	}
}
