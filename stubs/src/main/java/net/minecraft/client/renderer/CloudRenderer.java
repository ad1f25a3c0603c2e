// Stand-in for modern Minecraft's CloudRenderer: a layer of cloud cells drifting with the game time, boxes (fancy) or flat (fast), drawn through Improved Transparency against a depth copy of their own.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.renderer.oit.OitRenderPassProvider;
import net.minecraft.client.renderer.oit.OitStage;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.util.ARGB;

public class CloudRenderer {
	private static final float HEIGHT = 20.0F;
	private static final float CELL = 12.0F;

	private QuadBuilder.Mesh mesh;
	private GpuBufferSlice transform;

	/** Builds the frame's clouds (none when off or transparent); the transform maps level space to view space. */
	public void prepare(CloudStatus status, int color, long gameTime, GpuBufferSlice transform, TextureAtlas atlas) {
		close();
		this.transform = transform;
		if (status == CloudStatus.OFF || ARGB.alpha(color) == 0) {
			return;
		}
		var builder = new QuadBuilder();
		var white = atlas.getSprite("white");
		float drift = gameTime * 0.05F % CELL;
		for (int cx = -3; cx <= 5; cx++) {
			for (int cz = -3; cz <= 5; cz++) {
				// Which cells hold cloud comes from this fixed pattern, not from the game's cloud
				// texture, and the layer sits at y 20, not at the dimension's cloud height.
				if (Math.floorMod(cx * 7 + cz * 13, 5) > 1) {
					continue;
				}
				float x = cx * CELL + drift;
				float z = cz * CELL;
				if (status == CloudStatus.FANCY) {
					builder.box(x, HEIGHT, z, x + CELL, HEIGHT + 4.0F, z + CELL, color, white);
				} else {
					builder.face(0, x, HEIGHT, z, x + CELL, HEIGHT, z + CELL, color, white);
				}
			}
		}
		mesh = builder.build("Clouds");
	}

	/**
	 * The clouds' draw for one stage, in a pass of its own. The bounds stage first copies main
	 * depth into the parameters' depth (the clouds' own).
	 */
	public void renderOit(CloudStatus cloudStatus, OitStage stage, GpuTextureView mainDepth, OitRenderPassProvider.Parameters parameters) {
		if (cloudStatus == CloudStatus.OFF || mesh == null) {
			return;
		}
		try (var pass = OitRenderPassProvider.createRenderPass(stage, () -> "Clouds", parameters)) {
			if (stage == OitStage.DEPTH_BOUNDS) {
				pass.setPipeline(RenderSystem.getCompiledPipeline(RenderPipelines.BLIT_DEPTH_DURING_DEPTH_BOUNDS));
				pass.setUniform("InSampler", mainDepth, RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
				pass.draw(3, 1, 0, 0);
			}
			mesh.drawFeature(pass, RenderPipelines.TRANSLUCENT_ENTITY_OIT.forStage(stage), transform);
		}
	}

	public void close() {
		if (mesh != null) {
			mesh.close();
			mesh = null;
		}
	}
}
