// Stand-in for modern Minecraft's WorldBorderRenderer: the border's four walls, drawn through Improved Transparency when the camera is within render distance of them.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;

import net.minecraft.client.renderer.oit.OitStage;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.texture.TextureAtlas;

import org.joml.Vector3d;

public class WorldBorderRenderer {
	private QuadBuilder.Mesh mesh;
	private GpuBufferSlice transform;

	/** Builds the frame's walls from minY to maxY; the transform maps level space to view space. */
	public void prepare(LevelRenderState.WorldBorderRenderState border, int minY, int maxY, GpuBufferSlice transform, TextureAtlas atlas) {
		close();
		this.transform = transform;
		var builder = new QuadBuilder();
		for (int face = 2; face < 6; face++) {
			builder.face(face, (float) border.minX, minY, (float) border.minZ, (float) border.maxX, maxY + 1, (float) border.maxZ, border.color,
					atlas.getSprite("white"));
		}
		mesh = builder.build("World border");
	}

	/** The walls into the stage's pass, when one is no farther from the camera than the distance (blocks). */
	public void renderOit(LevelRenderState.WorldBorderRenderState border, Vector3d cameraPos, int distance, OitStage stage, RenderPass pass) {
		double nearest = Math.min(Math.min(cameraPos.x - border.minX, border.maxX - cameraPos.x), Math.min(cameraPos.z - border.minZ, border.maxZ - cameraPos.z));
		// All four walls draw once any is in range; the game draws only the near walls, fading
		// with distance.
		if (mesh != null && nearest <= distance) {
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
