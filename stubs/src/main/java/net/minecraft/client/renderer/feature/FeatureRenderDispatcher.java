// Stand-in for modern Minecraft's FeatureRenderDispatcher: turns the level's entities and block entities into one frame's prepared features (solid, translucent and water-mask meshes), replayed by the passes and OIT stages.
package net.minecraft.client.renderer.feature;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.QuadBuilder;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.oit.OitStage;
import net.minecraft.client.renderer.texture.TextureAtlas;

public class FeatureRenderDispatcher {
	private PreparedFrame last;

	/**
	 * The level's features as this frame's meshes, in level space (the transform holds the
	 * camera); the previous frame's are freed (its commands have finished by now).
	 */
	public PreparedFrame prepare(ClientLevel level, GpuBufferSlice transform, TextureAtlas atlas) {
		close();
		var solid = new QuadBuilder();
		var translucent = new QuadBuilder();
		var waterMask = new QuadBuilder();
		var white = atlas.getSprite("white");
		for (var entity : level.entities()) {
			float x = (float) entity.x();
			float y = (float) entity.y();
			float z = (float) entity.z();
			switch (entity.type()) {
				case "pig" -> solid.box(x - 0.45F, y, z - 0.65F, x + 0.45F, y + 0.9F, z + 0.65F, 0xFFF0A0A0, white);
				case "zombie" -> solid.box(x - 0.3F, y, z - 0.3F, x + 0.3F, y + 1.95F, z + 0.3F, 0xFF3C8A3C, white);
				case "slime" -> {
					solid.box(x - 0.25F, y + 0.25F, z - 0.25F, x + 0.25F, y + 0.75F, z + 0.25F, 0xFF4CB04C, white);
					translucent.box(x - 0.5F, y, z - 0.5F, x + 0.5F, y + 1.0F, z + 0.5F, 0x9970D070, white);
				}
				case "boat" -> {
					// Hull without a top; its inside keeps the water out.
					var wood = atlas.getSprite("oak_planks");
					solid.face(0, x - 0.7F, y, z - 0.7F, x + 0.7F, y + 0.6F, z + 0.7F, 0xFFB08050, wood);
					for (int face = 2; face < 6; face++) {
						solid.face(face, x - 0.7F, y, z - 0.7F, x + 0.7F, y + 0.6F, z + 0.7F, 0xFFB08050, wood);
					}
					waterMask.face(1, x - 0.65F, y, z - 0.65F, x + 0.65F, y + 0.55F, z + 0.65F, 0xFFFFFFFF, white);
				}
				default -> solid.box(x - 0.5F, y, z - 0.5F, x + 0.5F, y + 1.0F, z + 0.5F, 0xFFFFFFFF, white);
			}
		}
		for (var blockEntity : level.blockEntities()) {
			float x = blockEntity.x();
			float y = blockEntity.y();
			float z = blockEntity.z();
			switch (blockEntity.type()) {
				case "chest" -> solid.box(x + 0.0625F, y, z + 0.0625F, x + 0.9375F, y + 0.875F, z + 0.9375F, 0xFFA06A30, atlas.getSprite("oak_planks"));
				case "beacon_beam" -> translucent.box(x + 0.3F, y, z + 0.3F, x + 0.7F, y + 24.0F, z + 0.7F, 0x66C0E8FF, white);
				default -> solid.box(x, y, z, x + 1.0F, y + 1.0F, z + 1.0F, 0xFFFFFFFF, white);
			}
		}
		last = new PreparedFrame(transform, solid.build("Solid features"), translucent.build("Translucent features"), waterMask.build("Water mask"));
		return last;
	}

	/** Frees the last frame's meshes. */
	public void close() {
		if (last != null) {
			last.close();
			last = null;
		}
	}

	/** One frame's features, drawn once per pass or stage that replays them. */
	public static final class PreparedFrame {
		private final GpuBufferSlice transform;
		private final QuadBuilder.Mesh solid;
		private final QuadBuilder.Mesh translucent;
		private final QuadBuilder.Mesh waterMask;

		PreparedFrame(GpuBufferSlice transform, QuadBuilder.Mesh solid, QuadBuilder.Mesh translucent, QuadBuilder.Mesh waterMask) {
			this.transform = transform;
			this.solid = solid;
			this.translucent = translucent;
			this.waterMask = waterMask;
		}

		/** Whether some feature (a boat) keeps water out of its inside. */
		public boolean hasAnyWaterMask() {
			return waterMask != null;
		}

		/** The opaque features, into the main pass. */
		public void executeSolid(RenderPass pass) {
			if (solid != null) {
				solid.drawFeature(pass, RenderPipelines.SOLID_ENTITY, transform);
			}
		}

		/** The water masks' depth, into a pass on the water-patched terrain depth. */
		public void executeWaterMask(RenderPass pass) {
			if (waterMask != null) {
				waterMask.drawFeature(pass, RenderPipelines.OIT_WATER_MASK, transform);
			}
		}

		/** The translucent features with the stage's producer, into the stage's pass. */
		public void executeOit(OitStage stage, RenderPass pass) {
			if (translucent != null) {
				translucent.drawFeature(pass, RenderPipelines.TRANSLUCENT_ENTITY_OIT.forStage(stage), transform);
			}
		}

		void close() {
			for (var mesh : new QuadBuilder.Mesh[] {solid, translucent, waterMask}) {
				if (mesh != null) {
					mesh.close();
				}
			}
		}
	}
}
