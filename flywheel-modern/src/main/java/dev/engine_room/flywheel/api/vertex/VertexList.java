package dev.engine_room.flywheel.api.vertex;

/**
 * Read access to a list of vertices, one accessor per attribute and vertex index.
 */
public interface VertexList {
	/**
	 * Every accessor below takes an index from 0 to vertexCount() - 1.
	 */
	int vertexCount();

	float x(int index);

	float y(int index);

	float z(int index);

	float r(int index);

	float g(int index);

	float b(int index);

	float a(int index);

	float u(int index);

	float v(int index);

	/**
	 * The packed overlay texture coordinate.
	 */
	int overlay(int index);

	/**
	 * The packed lightmap coordinate (block light in the low, sky light in the high 16 bits).
	 */
	int light(int index);

	/**
	 * The vertex normal, one component per accessor.
	 */
	float normalX(int index);

	float normalY(int index);

	float normalZ(int index);
}
