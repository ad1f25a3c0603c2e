package dev.engine_room.flywheel.api.model;

import dev.engine_room.flywheel.api.material.Material;

import java.util.List;

import org.joml.Vector4fc;

/**
 * Meshes drawn together, each with its material.
 */
public interface Model {
	/**
	 * Each mesh carries its own material, so one model can need several pipelines.
	 */
	List<ConfiguredMesh> meshes();

	/**
	 * The bounding sphere of all meshes: centre xyz, radius w.
	 */
	Vector4fc boundingSphere();

	record ConfiguredMesh(Material material, Mesh mesh) {
	}
}
