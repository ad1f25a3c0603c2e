// Stand-in for modern Minecraft's WeatherEffectRenderer: rain as crossed quads in the columns near the camera, drawn through Improved Transparency.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;

import net.minecraft.client.renderer.oit.OitStage;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.texture.TextureAtlas;

public class WeatherEffectRenderer {
	private QuadBuilder.Mesh mesh;
	private GpuBufferSlice transform;

	/** Builds the frame's rain from the weather state; the transform maps level space to view space. */
	public void prepare(LevelRenderState.WeatherRenderState weather, GpuBufferSlice transform, TextureAtlas atlas) {
		close();
		this.transform = transform;
		if (weather.intensity <= 0.0F) {
			return;
		}
		var builder = new QuadBuilder();
		var white = atlas.getSprite("white");
		// A fixed blue-white colour on the white sprite, with alpha from intensity only; the game
		// draws its scrolled rain texture, fading with distance.
		int color = (int) (weather.intensity * 0x40) << 24 | 0x8CA8FF;
		for (float[] column : weather.rainColumns) {
			float x = column[0];
			float z = column[1];
			float y0 = column[2];
			float y1 = column[3];
			builder.vertex(x, y1, z + 0.5F, color, white.getU(0), white.getV(0)).vertex(x + 1, y1, z + 0.5F, color, white.getU(1), white.getV(0))
					.vertex(x + 1, y0, z + 0.5F, color, white.getU(1), white.getV(1)).vertex(x, y0, z + 0.5F, color, white.getU(0), white.getV(1));
			builder.vertex(x + 0.5F, y1, z, color, white.getU(0), white.getV(0)).vertex(x + 0.5F, y1, z + 1, color, white.getU(1), white.getV(0))
					.vertex(x + 0.5F, y0, z + 1, color, white.getU(1), white.getV(1)).vertex(x + 0.5F, y0, z, color, white.getU(0), white.getV(1));
		}
		mesh = builder.build("Rain");
	}

	/** The rain into the stage's pass. */
	public void renderOit(OitStage stage, LevelRenderState.WeatherRenderState weather, RenderPass pass) {
		if (mesh != null && weather.intensity > 0.0F) {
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
