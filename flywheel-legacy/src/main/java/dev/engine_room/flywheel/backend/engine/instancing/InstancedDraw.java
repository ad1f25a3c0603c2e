package dev.engine_room.flywheel.backend.engine.instancing;

import dev.engine_room.flywheel.api.material.Material;
import dev.engine_room.flywheel.backend.engine.GroupKey;
import dev.engine_room.flywheel.backend.engine.MeshPool;
import dev.engine_room.flywheel.backend.gl.TextureBuffer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL32;

/**
 * One mesh of an instancer's model, drawn once per instance with its material. The vertex array
 * bound for the draw must read the mesh's pool and index buffer; the program must be bound.
 * Draws are issued in the order the caller keeps them; the bias and the mesh's index in its model
 * are not needed to draw.
 */
public class InstancedDraw {
	protected final GroupKey<?> groupKey;
	private final InstancedInstancer<?> instancer;
	private final MeshPool.PooledMesh mesh;
	private final Material material;
	private boolean deleted;

	public InstancedDraw(InstancedInstancer<?> instancer, MeshPool.PooledMesh mesh, GroupKey<?> groupKey, Material material, int bias, int meshIndex) {
		this.instancer = instancer;
		this.mesh = mesh;
		this.groupKey = groupKey;
		this.material = material;
	}

	public InstancedInstancer<?> instancer() {
		return instancer;
	}

	public MeshPool.PooledMesh mesh() {
		return mesh;
	}

	public GroupKey<?> groupKey() {
		return groupKey;
	}

	public Material material() {
		return material;
	}

	public boolean deleted() {
		return deleted;
	}

	/** Draws every instance. */
	public void render(TextureBuffer instanceTexture) {
		draw(instanceTexture, instancer.instanceCount());
	}

	/** Draws a single instance, the one the program's base instance selects. */
	public void renderOne(TextureBuffer instanceTexture) {
		draw(instanceTexture, 1);
	}

	private void draw(TextureBuffer instanceTexture, int instances) {
		// Nothing is issued for a deleted draw, a mesh not in the pool, or zero instances, so the
		// instance texture is not bound in those cases.
		if (deleted || mesh.isInvalid() || instances <= 0) {
			return;
		}
		instancer.bind(instanceTexture);
		// The index offset is in bytes at 4 per unsigned int; firstIndex 300, for example, starts
		// at byte 1200. The long cast keeps large offsets from overflowing an int.
		GL32.glDrawElementsInstancedBaseVertex(GL11.GL_TRIANGLES, mesh.indexCount(), GL11.GL_UNSIGNED_INT,
				mesh.firstIndex() * (long) Integer.BYTES, instances, mesh.baseVertex());
	}

	/** Marks the draw deleted and gives its mesh back to the pool. */
	public void delete() {
		if (deleted) {
			return;
		}
		deleted = true;
		mesh.release();
	}
}
