// Stand-in for Minecraft 1.12.2's ResourceLocation: a namespaced path ("namespace:path"), lower-cased, "minecraft" by default.
package net.minecraft.util;

public class ResourceLocation implements Comparable<ResourceLocation> {
	/** namespace */
	public final String field_110626_a;
	/** path */
	public final String field_110625_b;

	public ResourceLocation(String namespace, String path) {
		field_110626_a = (namespace == null || namespace.isEmpty() ? "minecraft" : namespace).toLowerCase(java.util.Locale.ROOT);
		field_110625_b = path.toLowerCase(java.util.Locale.ROOT);
	}

	/** Parses "namespace:path"; without a colon the namespace is "minecraft". */
	public ResourceLocation(String location) {
		this(namespaceOf(location), pathOf(location));
	}

	private static String namespaceOf(String location) {
		int colon = location.indexOf(':');
		// Keeps one-letter namespaces; 1.12.2's parser reads "a:b" as minecraft:b.
		return colon < 0 ? "minecraft" : location.substring(0, colon);
	}

	private static String pathOf(String location) {
		int colon = location.indexOf(':');
		return colon < 0 ? location : location.substring(colon + 1);
	}

	/** getPath */
	public String func_110623_a() {
		return field_110625_b;
	}

	/** getNamespace */
	public String func_110624_b() {
		return field_110626_a;
	}

	@Override
	public String toString() {
		return field_110626_a + ":" + field_110625_b;
	}

	@Override
	public boolean equals(Object other) {
		return this == other || other instanceof ResourceLocation location
				&& field_110626_a.equals(location.field_110626_a) && field_110625_b.equals(location.field_110625_b);
	}

	@Override
	public int hashCode() {
		return 31 * field_110626_a.hashCode() + field_110625_b.hashCode();
	}

	@Override
	public int compareTo(ResourceLocation other) {
		int result = field_110626_a.compareTo(other.field_110626_a);
		return result != 0 ? result : field_110625_b.compareTo(other.field_110625_b);
	}
}
