// Stand-in for OptiFine 1.12.2's IShaderPack: a shader pack's files, read by pack-root paths such as "/shaders/final.fsh".
package net.optifine.shaders;

import java.io.InputStream;

public interface IShaderPack {
	String getName();

	/** The resource at the given pack path, or null when the pack has no such file. */
	InputStream getResourceAsStream(String path);

	boolean hasDirectory(String path);

	void close();
}
