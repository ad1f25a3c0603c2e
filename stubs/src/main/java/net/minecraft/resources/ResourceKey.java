// Stand-in for modern Minecraft's ResourceKey: the identifier of an entry (such as a dimension) in a registry.
package net.minecraft.resources;

public record ResourceKey<T>(Identifier registry, Identifier identifier) {
	public static <T> ResourceKey<T> create(Identifier registry, Identifier identifier) {
		return new ResourceKey<>(registry, identifier);
	}
}
