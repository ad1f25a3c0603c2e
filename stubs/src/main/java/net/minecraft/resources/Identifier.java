// Stand-in for modern Minecraft's Identifier: a namespaced path ("namespace:path"), "minecraft" by default, equal by value.
package net.minecraft.resources;

import java.util.function.UnaryOperator;

public final class Identifier {
	private final String namespace;
	private final String path;

	private Identifier(String namespace, String path) {
		this.namespace = namespace;
		this.path = path;
	}

	/**
	 * Minecraft throws on characters it does not allow; this stub checks neither part.
	 */
	public static Identifier fromNamespaceAndPath(String namespace, String path) {
		return new Identifier(namespace, path);
	}

	/** Parses "namespace:path"; without a colon the namespace is "minecraft". */
	public static Identifier parse(String location) {
		int colon = location.indexOf(':');
		// ":path" keeps an empty namespace here; the game uses minecraft.
		return colon < 0 ? withDefaultNamespace(location) : new Identifier(location.substring(0, colon), location.substring(colon + 1));
	}

	public static Identifier withDefaultNamespace(String path) {
		return new Identifier("minecraft", path);
	}

	public String getNamespace() {
		return namespace;
	}

	public String getPath() {
		return path;
	}

	public Identifier withPrefix(String prefix) {
		return new Identifier(namespace, prefix + path);
	}

	public Identifier withPath(UnaryOperator<String> path) {
		return new Identifier(namespace, path.apply(this.path));
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Identifier id && namespace.equals(id.namespace) && path.equals(id.path);
	}

	@Override
	public int hashCode() {
		return 31 * namespace.hashCode() + path.hashCode();
	}

	@Override
	public String toString() {
		return namespace + ":" + path;
	}
}
