package dev.engine_room.flywheel.api.vertex;

/**
 * Read access to a list of vertices, one accessor per attribute and vertex index.
 */
public interface VertexList {
	/**
	 * There is one getter per attribute; the index selects the vertex, from 0 to vertexCount() -
	 * 1.
	 */
	float x(int index);

	float y(int index);

	float z(int index);

	float r(int index);

	float g(int index);

	float b(int index);

	float a(int index);

	float u(int index);

	float v(int index);

	int overlay(int index);

	int light(int index);

	float normalX(int index);

	float normalY(int index);

	float normalZ(int index);

	/**
	 * This bounds the loop in writeAll.
	 */
	int vertexCount();

	/**
	 * Copies every attribute of vertex {@code srcIndex} to vertex {@code dstIndex} of {@code dst}.
	 */
	default void write(MutableVertexList dst, int srcIndex, int dstIndex) {
		// Every attribute is copied, so an attribute added to the interface needs a line here as
		// well, or copies silently drop it.
		dst.x(dstIndex, x(srcIndex));
		dst.y(dstIndex, y(srcIndex));
		dst.z(dstIndex, z(srcIndex));

		dst.r(dstIndex, r(srcIndex));
		dst.g(dstIndex, g(srcIndex));
		dst.b(dstIndex, b(srcIndex));
		dst.a(dstIndex, a(srcIndex));

		dst.u(dstIndex, u(srcIndex));
		dst.v(dstIndex, v(srcIndex));

		dst.overlay(dstIndex, overlay(srcIndex));
		dst.light(dstIndex, light(srcIndex));

		dst.normalX(dstIndex, normalX(srcIndex));
		dst.normalY(dstIndex, normalY(srcIndex));
		dst.normalZ(dstIndex, normalZ(srcIndex));
	}

	/**
	 * Copies all {@link #vertexCount()} vertices to the same indices of {@code dst}.
	 */
	default void writeAll(MutableVertexList dst) {
		// Indices are kept, so vertex i lands at i, and dst must hold at least vertexCount()
		// vertices. When the count is zero nothing is written.
		for (int i = 0; i < vertexCount(); i++) {
			write(dst, i, i);
		}
	}
}
