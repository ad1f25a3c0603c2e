/*
 * Builds a unit cube model whose single mesh is picked by the textured flag. The nested enum
 * serves as both the mesh and its vertex list, deriving every attribute from the vertex index:
 * index / 4 picks the face and index % 4 the corner on it. The index buffer splits each face's
 * quad into two triangles.
 */
package example.crankshaft.modern;

import java.util.List;

import dev.engine_room.flywheel.api.material.Material;
import dev.engine_room.flywheel.api.model.Mesh;
import dev.engine_room.flywheel.api.model.Model;
import dev.engine_room.flywheel.api.vertex.VertexList;

import org.joml.Vector4f;
import org.joml.Vector4fc;

/**
 * A unit cube (0..1 on each axis) of one material, white, full bright, with face normals; its
 * texture is sampled at one corner texel, or when textured with u along x and v down y.
 */
public record CubeModel(Material material, boolean textured) implements Model {
	/**
	 * Untextured, so every vertex samples the fixed texel near the texture's corner.
	 */
	public CubeModel(Material material) {
		this(material, false);
	}

	@Override
	public List<ConfiguredMesh> meshes() {
		// Both constants share geometry, colour, light and normals and differ only in u and v.
		return List.of(new ConfiguredMesh(material, textured ? Cube.TEXTURED : Cube.INSTANCE));
	}

	@Override
	public Vector4fc boundingSphere() {
		// Centred in the cube; the radius 0.87 is just above the half diagonal sqrt(3)/2 ≈ 0.866,
		// so all eight corners lie inside.
		return new Vector4f(0.5F, 0.5F, 0.5F, 0.87F);
	}

	private enum Cube implements Mesh, VertexList {
		INSTANCE, TEXTURED;

		/** Four corners per face: -z, +z, -x, +x, -y, +y, counter-clockwise seen from outside. */
		private static final float[][] FACES = {
				{0, 0, 0, 0, 1, 0, 1, 1, 0, 1, 0, 0}, {0, 0, 1, 1, 0, 1, 1, 1, 1, 0, 1, 1},
				{0, 0, 0, 0, 0, 1, 0, 1, 1, 0, 1, 0}, {1, 0, 0, 1, 1, 0, 1, 1, 1, 1, 0, 1},
				{0, 0, 0, 1, 0, 0, 1, 0, 1, 0, 0, 1}, {0, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0}};
		private static final float[][] NORMALS = {{0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}, {0, -1, 0}, {0, 1, 0}};

		@Override
		public int vertexCount() {
			// 6 faces of 4 corners each, with no corner shared between faces, so each face carries
			// its own normal.
			return 24;
		}

		@Override
		public int indexCount() {
			return 36;
		}

		@Override
		public VertexList vertices() {
			return this;
		}

		@Override
		public int[] indices() {
			int[] indices = new int[36];
			// Corners base..base+3 become triangles (base, base+1, base+2) and (base, base+2,
			// base+3); face 2 (-x), for example, writes 8, 9, 10, 8, 10, 11 at positions 12 to 17.
			for (int face = 0; face < 6; face++) {
				int base = face * 4;
				System.arraycopy(new int[] {base, base + 1, base + 2, base, base + 2, base + 3}, 0, indices, face * 6, 6);
			}
			return indices;
		}

		@Override
		public float x(int index) {
			// Vertex 13 is face 3 (+x), corner 1, so x reads FACES[3][3] = 1.
			return FACES[index / 4][index % 4 * 3];
		}

		@Override
		public float y(int index) {
			return FACES[index / 4][index % 4 * 3 + 1];
		}

		@Override
		public float z(int index) {
			return FACES[index / 4][index % 4 * 3 + 2];
		}

		@Override
		public float r(int index) {
			return 1;
		}

		@Override
		public float g(int index) {
			return 1;
		}

		@Override
		public float b(int index) {
			return 1;
		}

		@Override
		public float a(int index) {
			return 1;
		}

		@Override
		public float u(int index) {
			return this == TEXTURED ? x(index) : 0.001F;
		}

		@Override
		public float v(int index) {
			// Flipped so v grows as y falls: the top edge (y = 1) gets v = 0.
			return this == TEXTURED ? 1 - y(index) : 0.001F;
		}

		@Override
		public int overlay(int index) {
			return 0;
		}

		@Override
		public int light(int index) {
			return 0xF000F0;
		}

		@Override
		public float normalX(int index) {
			// Taken per face, so all four corners of a face share one normal.
			return NORMALS[index / 4][0];
		}

		@Override
		public float normalY(int index) {
			return NORMALS[index / 4][1];
		}

		@Override
		public float normalZ(int index) {
			return NORMALS[index / 4][2];
		}
	}
}
