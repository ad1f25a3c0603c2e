package dev.engine_room.flywheel.backend.engine.shaderpack;

import dev.engine_room.flywheel.api.material.Material;
import dev.engine_room.flywheel.api.model.Mesh;
import dev.engine_room.flywheel.api.model.Model;
import dev.engine_room.flywheel.backend.engine.GroupKey;
import dev.engine_room.flywheel.backend.engine.MeshPool;
import dev.engine_room.flywheel.backend.engine.instancing.InstancedDraw;
import dev.engine_room.flywheel.backend.engine.instancing.InstancedInstancer;
import dev.engine_room.flywheel.backend.gl.TextureBuffer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL32;
import org.lwjgl.opengl.GL40;

/**
 * Carries guest metadata built once at construction from the same group key and material passed to
 * the base draw.
 */
final class GuestInstancedDraw extends InstancedDraw implements GuestDraw {
	private final GuestDrawMetadata metadata;

	GuestInstancedDraw(InstancedInstancer<?> instancer, MeshPool.PooledMesh mesh, GroupKey<?> groupKey,
		Material material, int bias, int meshIndex, Mesh meshMetadata, Model modelMetadata) {
		super(instancer, mesh, groupKey, material, bias, meshIndex);
		this.metadata = new GuestDrawMetadata(groupKey, material, meshMetadata, modelMetadata);
	}

	@Override
	public GroupKey<?> groupKey() {
		return groupKey;
	}

	@Override
	public GuestDrawMetadata metadata() {
		return metadata;
	}

	/**
	 * Issues this draw. Without {@code patches} it defers to the regular instanced render; otherwise the mesh is drawn
	 * as patches using the given patch index range. {@code one} limits the draw to a single instance. Invalid pooled
	 * meshes are skipped.
	 */
	void render(TextureBuffer instanceTexture, GuestPatchIndices patches, boolean one) {
		// A null patch range means the draw goes through the regular instanced path, which handles
		// the one-instance case itself.
		if (patches == null) {
			if (one) renderOne(instanceTexture);
			else render(instanceTexture);
			return;
		}
		var pooled = mesh();
		// Invalid pooled meshes issue no draw and bind nothing.
		if (pooled.isInvalid()) {
			return;
		}
		// Binds this draw's instance data before the draw call, so the draw reads this instancer's
		// instances rather than whatever was bound last.
		instancer().bind(instanceTexture);
		GL32.glDrawElementsInstancedBaseVertex(GL40.GL_PATCHES,
			GuestPatchIndices.count(pooled),
			GL11.GL_UNSIGNED_INT,
			patches.first(pooled) * 4L,
			one ? 1 : instancer().instanceCount(),
			pooled.baseVertex());
	}
}
