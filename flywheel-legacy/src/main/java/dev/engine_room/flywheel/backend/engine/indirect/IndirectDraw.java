package dev.engine_room.flywheel.backend.engine.indirect;

import org.lwjgl.system.MemoryUtil;

import dev.engine_room.flywheel.api.material.Material;
import dev.engine_room.flywheel.backend.compile.ContextShader;
import dev.engine_room.flywheel.backend.engine.MaterialEncoder;
import dev.engine_room.flywheel.backend.engine.MeshPool;

/**
 * One mesh of an indirect instancer's model, written as a 40-byte command
 * (internal/indirect/draw_command.glsl): the five words of a GL DrawElementsIndirectCommand,
 * then the model index within the group, the embedded matrix slot, two material words, and a
 * last word left 0 here for subclasses (the instance type id).
 */
public class IndirectDraw {
	/** Bytes per command, also the stride of multi-draws over them. */
	public static final int BYTES = 40;

	private final IndirectInstancer<?> instancer;
	private final Material material;
	private final MeshPool.PooledMesh mesh;
	private final int bias;
	private final int indexOfMeshInModel;
	private boolean deleted;

	public IndirectDraw(IndirectInstancer<?> instancer, Material material, MeshPool.PooledMesh mesh, int bias, int indexOfMeshInModel) {
		this.instancer = instancer;
		this.material = material;
		this.mesh = mesh;
		this.bias = bias;
		this.indexOfMeshInModel = indexOfMeshInModel;
	}

	public Material material() {
		return material;
	}

	public MeshPool.PooledMesh mesh() {
		return mesh;
	}

	public int bias() {
		return bias;
	}

	/** The position of this draw's mesh in its model's mesh list. */
	public int indexOfMeshInModel() {
		return indexOfMeshInModel;
	}

	/** Whether the instancer's environment supplies its own model matrices. */
	public boolean isEmbedded() {
		return instancer.environment.contextShader() == ContextShader.EMBEDDED;
	}

	/**
	 * Writes the command for all of the model's visible instances. Instance count and base instance
	 * are 0 here; the apply pass fills them in from the cull results.
	 */
	public void write(long pointer) {
		writeMesh(pointer);
		MemoryUtil.memPutInt(pointer + 4, 0);
		MemoryUtil.memPutInt(pointer + 16, 0);
		writeTail(pointer, material);
	}

	/**
	 * Writes a command drawing only the instance at {@code instanceIndex} of the instancer, with
	 * {@code material} in place of the draw's own. Its base instance is the object slot in the
	 * group, which the crumbling shaders read directly.
	 */
	public void writeWithOverrides(long pointer, int instanceIndex, Material material) {
		writeMesh(pointer);
		MemoryUtil.memPutInt(pointer + 4, 1);
		// For example, baseObject 100 and instanceIndex 3 give base instance 103. This is only
		// meaningful once the group has laid the instancer out, since baseObject starts at -1.
		MemoryUtil.memPutInt(pointer + 16, instancer.baseObject + instanceIndex);
		writeTail(pointer, material);
	}

	/**
	 * Words 0, 8 and 12 are the command's count, first index and base vertex; the callers fill
	 * word 4 (instance count) and word 16 (base instance).
	 */
	private void writeMesh(long pointer) {
		// A mesh not (yet) in the pool's buffers draws nothing.
		MemoryUtil.memPutInt(pointer, mesh.isInvalid() ? 0 : mesh.indexCount());
		MemoryUtil.memPutInt(pointer + 8, mesh.firstIndex());
		// A negative base vertex is written as 0.
		MemoryUtil.memPutInt(pointer + 12, Math.max(0, mesh.baseVertex()));
	}

	private void writeTail(long pointer, Material material) {
		MemoryUtil.memPutInt(pointer + 20, instancer.modelIndex);
		// This gives an embedded environment its matrix slot on first write; other environments
		// get NO_MATRIX.
		MemoryUtil.memPutInt(pointer + 24, MatrixBuffer.matrixIndex(instancer.environment));
		// Fog and cutout are chosen per batch by the program, so this word stays empty.
		MemoryUtil.memPutInt(pointer + 28, 0);
		// The override material is the one encoded here, so the crumbling draw can differ from the
		// draw's own material.
		MemoryUtil.memPutInt(pointer + 32, MaterialEncoder.packProperties(material));
		MemoryUtil.memPutInt(pointer + 36, 0);
	}

	boolean deleted() {
		return deleted;
	}

	/** Gives the mesh back to the pool; a second call does nothing. */
	void delete() {
		if (deleted) {
			return;
		}
		deleted = true;
		mesh.release();
	}
}
