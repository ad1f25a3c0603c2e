/*
 * Indirect draw for the shader-pack path that carries guest metadata for batching and stamps an
 * instance type id into each command it writes. The constructor derives a group key from the
 * instancer key's type and environment, and builds metadata from the configured mesh, its material
 * and the model. Both write paths call the base write first and then put the type id at byte 36.
 */
package dev.engine_room.flywheel.backend.engine.shaderpack;

import dev.engine_room.flywheel.api.material.Material;
import dev.engine_room.flywheel.api.model.Model;
import dev.engine_room.flywheel.backend.engine.GroupKey;
import dev.engine_room.flywheel.backend.engine.InstancerKey;
import dev.engine_room.flywheel.backend.engine.MeshPool;
import dev.engine_room.flywheel.backend.engine.indirect.IndirectDraw;
import dev.engine_room.flywheel.backend.engine.indirect.IndirectInstancer;
import dev.engine_room.flywheel.backend.engine.indirect.InstanceTypeIds;

import org.lwjgl.system.MemoryUtil;

final class GuestIndirectDraw extends IndirectDraw implements GuestDraw {
	/**
	 * Built from the instancer key's type and environment only.
	 */
	private final GroupKey<?> group;
	private final GuestDrawMetadata metadata;

	GuestIndirectDraw(IndirectInstancer<?> instancer, InstancerKey<?> key, Model.ConfiguredMesh configured, MeshPool.PooledMesh mesh, int indexOfMeshInModel) {
		super(instancer, configured.material(), mesh, key.bias(), indexOfMeshInModel);
		group = new GroupKey<>(key.type(), key.environment());
		metadata = new GuestDrawMetadata(group, configured.material(), configured.mesh(), key.model());
	}

	@Override
	public GroupKey<?> groupKey() {
		return group;
	}

	@Override
	public GuestDrawMetadata metadata() {
		return metadata;
	}

	@Override
	public boolean indirect() {
		return true;
	}

	@Override
	public void write(long pointer) {
		super.write(pointer);
		// This id is the same index that GuestIndirectBatches uses to place the type's 16-byte
		// entry in its base table.
		MemoryUtil.memPutInt(pointer + 36, InstanceTypeIds.id(group.instanceType()));
	}

	@Override
	public void writeWithOverrides(long pointer, int instanceIndex, Material material) {
		// The base write clears the type id, so the id is written again after it.
		super.writeWithOverrides(pointer, instanceIndex, material);
		MemoryUtil.memPutInt(pointer + 36, InstanceTypeIds.id(group.instanceType()));
	}
}
