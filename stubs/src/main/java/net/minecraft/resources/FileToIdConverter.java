// Stand-in for modern Minecraft's FileToIdConverter: maps a resource id to its file under a folder, with an extension.
package net.minecraft.resources;

public record FileToIdConverter(String prefix, String extension) {
	/** ns:path to ns:prefix/path.extension. */
	public Identifier idToFile(Identifier id) {
		return id.withPath(path -> prefix + "/" + path + extension);
	}
}
