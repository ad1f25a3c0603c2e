// Stand-in for Minecraft 1.12.2's EntityRenderer: the fog colour and the lightmap texture, switched on for terrain and entities.
package net.minecraft.client.renderer;

import com.luna.ausm.api.pipeline.shader.RenderPass;
import com.luna.ausm.api.pipeline.shader.WorldRenderingPhase;
import com.luna.ausm.impl.pipeline.PipelineContext;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.ICamera;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.entity.Entity;
import net.minecraft.util.BlockRenderLayer;
import net.minecraftforge.client.MinecraftForgeClient;
import net.minecraftforge.fml.common.Loader;
import net.optifine.shaders.Shaders;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

public class EntityRenderer {
	/** mc */
	public final Minecraft field_78531_r;
	/** fogColorRed, fogColorGreen, fogColorBlue */
	public float field_175080_Q;
	public float field_175082_R;
	public float field_175081_S;
	/** lightmapTexture: 16x16, block light by sky light. */
	public final DynamicTexture field_78513_d;

	/**
	 * Makes the lightmap texture (needs the GL context), filled as the game's updateLightmap fills
	 * it by day: each texel (block light x, sky light y) grey by the brighter of the two, opaque.
	 */
	public EntityRenderer(Minecraft minecraft) {
		field_78531_r = minecraft;
		field_78513_d = new DynamicTexture(16, 16);
		int[] pixels = field_78513_d.func_110565_c();
		for (int sky = 0; sky < 16; sky++) {
			for (int block = 0; block < 16; block++) {
				int grey = 255 * (Math.max(sky, block) + 1) / 16;
				pixels[sky * 16 + block] = 0xFF000000 | grey << 16 | grey << 8 | grey;
			}
		}
		field_78513_d.func_110564_a();
	}

	/**
	 * enableLightmap: binds the lightmap on the lightmap unit with linear clamped sampling and a
	 * texture matrix that maps the vertices' short light coordinates (0..240) into it.
	 */
	public void func_180436_i() {
		GlStateManager.func_179138_g(OpenGlHelper.field_77476_b);
		GL11.glMatrixMode(GL11.GL_TEXTURE);
		GL11.glLoadIdentity();
		float scale = 1.0F / 256.0F;
		GL11.glScalef(scale, scale, scale);
		GL11.glTranslatef(8.0F, 8.0F, 8.0F);
		GL11.glMatrixMode(GL11.GL_MODELVIEW);
		GlStateManager.func_179144_i(field_78513_d.func_110552_b());
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
		GL11.glEnable(GL11.GL_TEXTURE_2D);
		GlStateManager.func_179138_g(OpenGlHelper.field_77478_a);
	}

	/**
	 * renderWorld: one frame's world pass through the world renderer, from the view entity: the
	 * fog, the opaque and cutout terrain layers, the entities of pass 0, the breaking blocks' damage, the
	 * translucent terrain layer, the entities of pass 1. The terrain layers are drawn with the block
	 * atlas bound. The frustum is not stood in for: entities are tested without one.
	 */
	public void func_78471_a(float partialTicks, long finishTimeNano) {
		// Unlike the game, this stub draws no sky, clouds, particles, weather or hand, and never
		// updates the lightmap.
		RenderGlobal renderGlobal = field_78531_r.field_71438_f;
		Entity view = field_78531_r.func_175606_aa();
		ICamera camera = new ICamera() {
		};
		// updateFogColor and setupFog by day with nothing in the way: the sky's colour, linear from
		// three quarters of the far plane (256) to it.
		field_175080_Q = 0.5F;
		field_175082_R = 0.7F;
		field_175081_S = 1.0F;
		GlStateManager.field_179155_g.field_179047_b = GL11.GL_LINEAR;
		GL11.glFogi(GL11.GL_FOG_MODE, GL11.GL_LINEAR);
		GlStateManager.func_179102_b(192.0F);
		GlStateManager.func_179153_c(256.0F);
		GlStateManager.func_179126_j();
		func_180436_i();
		field_78531_r.func_110434_K().func_110577_a(TextureMap.field_110575_b);
		renderGlobal.func_174977_a(BlockRenderLayer.SOLID, partialTicks, 0, view);
		renderGlobal.func_174977_a(BlockRenderLayer.CUTOUT_MIPPED, partialTicks, 0, view);
		renderGlobal.func_174977_a(BlockRenderLayer.CUTOUT, partialTicks, 0, view);
		MinecraftForgeClient.renderPass = 0;
		renderGlobal.func_180446_a(view, camera, partialTicks);
		MinecraftForgeClient.renderPass = -1;
		renderGlobal.func_174981_a(Tessellator.func_178181_a(), Tessellator.func_178181_a().func_178180_c(), view, partialTicks);
		// OptiFine's patch of this method: the opaque depth is kept and the water program drawn with.
		boolean optifine = Loader.isModLoaded("optifine");
		if (optifine) {
			Shaders.preWater();
			Shaders.beginWater();
		}
		// ausm's hook here: the translucent terrain is drawn with the pack's water program into its gbuffers.
		PipelineContext ausm = Loader.isModLoaded("ausm") && PipelineContext.getInstance().isActive() ? PipelineContext.getInstance() : null;
		if (ausm != null) {
			ausm.beginPass(RenderPass.GBUFFERS_WATER, WorldRenderingPhase.TERRAIN_TRANSLUCENT);
		}
		// The game turns blending on and depth writes off before the translucent layer; this stub
		// leaves GL state as the opaque layers left it.
		field_78531_r.func_110434_K().func_110577_a(TextureMap.field_110575_b);
		renderGlobal.func_174977_a(BlockRenderLayer.TRANSLUCENT, partialTicks, 1, view);
		if (optifine) {
			Shaders.endWater();
		}
		if (ausm != null) {
			ausm.endPass();
		}
		MinecraftForgeClient.renderPass = 1;
		renderGlobal.func_180446_a(view, camera, partialTicks);
		MinecraftForgeClient.renderPass = -1;
	}
}
