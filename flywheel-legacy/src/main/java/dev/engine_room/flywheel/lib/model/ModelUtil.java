package dev.engine_room.flywheel.lib.model;

import dev.engine_room.flywheel.api.vertex.VertexList;

import org.joml.Vector3f;
import org.joml.Vector4f;

public final class ModelUtil {
	private ModelUtil() {
	}

	/**
	 * A sphere enclosing every vertex: centered on the vertices' bounding box, with the distance to
	 * the farthest vertex as radius (center in xyz, radius in w). An empty list gives a zero
	 * sphere.
	 */
	public static Vector4f computeBoundingSphere(VertexList vertexList) {
		int count = vertexList.vertexCount();
		// Without this the infinite starting bounds would give an infinite or NaN center.
		if (count == 0) {
			return new Vector4f();
		}
		float minX = Float.POSITIVE_INFINITY;
		float minY = Float.POSITIVE_INFINITY;
		float minZ = Float.POSITIVE_INFINITY;
		float maxX = Float.NEGATIVE_INFINITY;
		float maxY = Float.NEGATIVE_INFINITY;
		float maxZ = Float.NEGATIVE_INFINITY;
		for (int i = 0; i < count; i++) {
			float x = vertexList.x(i);
			float y = vertexList.y(i);
			float z = vertexList.z(i);
			minX = Math.min(minX, x);
			minY = Math.min(minY, y);
			minZ = Math.min(minZ, z);
			maxX = Math.max(maxX, x);
			maxY = Math.max(maxY, y);
			maxZ = Math.max(maxZ, z);
		}
		// Center of the bounding box, not the average of the vertices. Vertices (0,0,0) and
		// (2,0,0) give center (1,0,0) and radius 1.
		var center = new Vector3f((minX + maxX) * 0.5f, (minY + maxY) * 0.5f, (minZ + maxZ) * 0.5f);

		float maxDistanceSquared = 0;
		for (int i = 0; i < count; i++) {
			// A second pass is needed because the center is known only after the first.
			maxDistanceSquared = Math.max(maxDistanceSquared, center.distanceSquared(vertexList.x(i), vertexList.y(i), vertexList.z(i)));
		}
		return new Vector4f(center, (float) Math.sqrt(maxDistanceSquared));
	}
}
