/*
 * Supplies one white cube mesh, in the default material, for every cube instance. The FACES
 * corners are ±1 and are halved as they are written, so the cube spans -0.5..0.5 around the
 * origin. Each face gets the same UV square and its own normal.
 */
package example.crankshaft;

import java.util.List;

import dev.engine_room.flywheel.api.model.Model;
import dev.engine_room.flywheel.api.vertex.MutableVertexList;
import dev.engine_room.flywheel.lib.material.SimpleMaterial;
import dev.engine_room.flywheel.lib.model.QuadMesh;

import org.joml.Vector4f;
import org.joml.Vector4fc;

/** A white unit cube around the model's origin, six quads with outward normals, in the default material. */
public final class CubeModel implements Model {
	public static final CubeModel INSTANCE = new CubeModel();
	/**
	 * Radius sqrt(0.75) ≈ 0.866 is the distance from the centre to a corner (0.5, 0.5, 0.5):
	 * sqrt(3 × 0.25).
	 */
	private static final Vector4fc SPHERE = new Vector4f(0.0F, 0.0F, 0.0F, (float) Math.sqrt(0.75));
	/** Per face: the normal, then four corners counter-clockwise seen from outside. */
	private static final float[][] FACES = {
			{1, 0, 0, 1, -1, -1, 1, 1, -1, 1, 1, 1, 1, -1, 1},
			{-1, 0, 0, -1, -1, 1, -1, 1, 1, -1, 1, -1, -1, -1, -1},
			{0, 1, 0, -1, 1, -1, -1, 1, 1, 1, 1, 1, 1, 1, -1},
			{0, -1, 0, -1, -1, 1, -1, -1, -1, 1, -1, -1, 1, -1, 1},
			{0, 0, 1, -1, -1, 1, 1, -1, 1, 1, 1, 1, -1, 1, 1},
			{0, 0, -1, 1, -1, -1, -1, -1, -1, -1, 1, -1, 1, 1, -1}};

	/**
	 * The mesh list is built once and shared by every instance.
	 */
	private final List<ConfiguredMesh> meshes = List.of(new ConfiguredMesh(SimpleMaterial.builder().build(), new Mesh()));

	private CubeModel() {
	}

	@Override
	public List<ConfiguredMesh> meshes() {
		return meshes;
	}

	@Override
	public Vector4fc boundingSphere() {
		return SPHERE;
	}

	private static final class Mesh implements QuadMesh {
		@Override
		public int vertexCount() {
			// Six faces of four corners give 24 vertices.
			return FACES.length * 4;
		}

		@Override
		public void write(MutableVertexList vertices) {
			int index = 0;
			for (float[] face : FACES) {
				for (int corner = 0; corner < 4; corner++, index++) {
					// A face row keeps the normal at 0..2 and corner c at 3+3c..5+3c. Corner 2 of
					// the first face reads indices 9..11 = (1, 1, 1) and becomes (0.5, 0.5, 0.5).
					vertices.x(index, face[3 + corner * 3] * 0.5F);
					vertices.y(index, face[4 + corner * 3] * 0.5F);
					vertices.z(index, face[5 + corner * 3] * 0.5F);
					vertices.r(index, 1.0F);
					vertices.g(index, 1.0F);
					vertices.b(index, 1.0F);
					vertices.a(index, 1.0F);
					// Corners map to UV (0,0), (1,0), (1,1), (0,1) in order, covering the full
					// texture square on each face.
					vertices.u(index, corner == 1 || corner == 2 ? 1.0F : 0.0F);
					vertices.v(index, corner >= 2 ? 1.0F : 0.0F);
					vertices.overlay(index, 0);
					vertices.light(index, 0xF000F0);
					vertices.normalX(index, face[0]);
					vertices.normalY(index, face[1]);
					vertices.normalZ(index, face[2]);
				}
			}
		}

		@Override
		public Vector4fc boundingSphere() {
			return SPHERE;
		}
	}
}
