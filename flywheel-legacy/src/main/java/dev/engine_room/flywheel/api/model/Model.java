package dev.engine_room.flywheel.api.model;

import dev.engine_room.flywheel.api.material.Material;

import java.util.List;

import org.joml.Vector4fc;

/**
 * A list of meshes, each drawn with its own material.
 */
public interface Model {
	/**
	 * One entry per mesh, each paired with the material it is drawn with.
	 */
	List<ConfiguredMesh> meshes();

	/**
	 * The sphere enclosing every mesh: center in xyz, radius in w.
	 */
	Vector4fc boundingSphere();

	/**
	 * One mesh of a model together with the material it is drawn with.
	 */
	record ConfiguredMesh(Material material, Mesh mesh) {
	}
}
