/*
 * Holds one mesh of an instancer's model together with its material, bias, index within the model
 * and optional tags; it is the unit that InstancedDrawManager sorts and draws. delete takes effect
 * only once: the first call marks the draw deleted and releases its pooled mesh, and later calls
 * do nothing. The manager drops deleted draws from its list on its next render.
 */
package dev.engine_room.flywheel.backend.engine.instancing;

import dev.engine_room.flywheel.api.material.Material;
import dev.engine_room.flywheel.backend.engine.GroupKey;
import dev.engine_room.flywheel.backend.engine.MeshPool;
import dev.engine_room.flywheel.iris.engine.GuestDrawTags;

import org.jspecify.annotations.Nullable;

/**
 * One mesh of an instancer's model, drawn with its material.
 */
public final class InstancedDraw {
	public final GroupKey groupKey;
	private final InstancedInstancer<?> instancer;
	private final MeshPool.PooledMesh mesh;
	private final Material material;
	/**
	 * The manager sorts its draws first by this value, ahead of the material.
	 */
	private final int bias;
	private final int meshIndex;
	private final @Nullable GuestDrawTags tags;
	private boolean deleted;

	public InstancedDraw(InstancedInstancer<?> instancer, MeshPool.PooledMesh mesh, GroupKey groupKey, Material material, int bias, int meshIndex, @Nullable GuestDrawTags tags) {
		this.instancer = instancer;
		this.mesh = mesh;
		this.groupKey = groupKey;
		this.material = material;
		this.bias = bias;
		this.meshIndex = meshIndex;
		this.tags = tags;
	}

	public InstancedInstancer<?> instancer() {
		return instancer;
	}

	public MeshPool.PooledMesh mesh() {
		return mesh;
	}

	public Material material() {
		return material;
	}

	public @Nullable GuestDrawTags tags() {
		return tags;
	}

	public int bias() {
		return bias;
	}

	public int indexOfMeshInModel() {
		return meshIndex;
	}

	public boolean deleted() {
		return deleted;
	}

	/**
	 * The flag keeps the pooled mesh from being released twice when delete is called again.
	 */
	public void delete() {
		if (!deleted) {
			deleted = true;
			mesh.release();
		}
	}
}
