// Stand-in for ausm's shadow pass: draws the shadow casters from the sun into the shadow framebuffer.
package com.luna.ausm.impl.pipeline;

import com.luna.ausm.api.pipeline.shader.RenderPass;
import com.luna.ausm.api.pipeline.shader.WorldRenderingPhase;
import com.luna.ausm.impl.pipeline.fbo.ShadowFramebuffer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.culling.ICamera;
import net.minecraft.entity.Entity;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.BlockRenderLayer;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

public final class PipelineShadowRendering {
	private final PipelineContext context;
	/** The block entities the last shadow pass handed to the block-entity renderer, in world order. */
	public final List<TileEntity> renderedBlockEntities = new ArrayList<>();

	PipelineShadowRendering(PipelineContext context) {
		this.context = context;
	}

	/**
	 * Opaque terrain, then block entities within the shadow distance, then the depth snapshot (shadowtex1),
	 * then translucent terrain when the pack casts translucent shadows, then the shadowcolor mipmaps. The
	 * sun is taken at noon; the GL projection and modelview hold the shadow matrices while it draws.
	 */
	public void renderShadowMap(float partialTicks) {
		ShadowFramebuffer framebuffer = context.shadowFramebuffer;
		Minecraft minecraft = Minecraft.func_71410_x();
		if (framebuffer == null || minecraft.field_71441_e == null) {
			return;
		}
		Entity viewer = minecraft.func_175606_aa();
		float distance = (float) context.shaderProperties.packDirectives().shadowDistance;
		new Matrix4f().setOrtho(-distance, distance, -distance, distance, 0.05f, 256.0f).get(context.shadowProjection);
		new Matrix4f().translate(0.0f, 0.0f, -100.0f).rotateX((float) Math.toRadians(90.0)).get(context.shadowModelView);
		GL11.glMatrixMode(GL11.GL_PROJECTION);
		GL11.glPushMatrix();
		GL11.glLoadMatrixf(context.shadowProjection);
		GL11.glMatrixMode(GL11.GL_MODELVIEW);
		GL11.glPushMatrix();
		GL11.glLoadMatrixf(context.shadowModelView);
		context.shadowPassActive = true;
		GlStateManager.func_179126_j();
		GlStateManager.func_179132_a(true);
		renderedBlockEntities.clear();
		try {
			framebuffer.clear();
			terrain(minecraft, RenderPass.SHADOW_SOLID, WorldRenderingPhase.TERRAIN_SOLID, BlockRenderLayer.SOLID, partialTicks, viewer);
			terrain(minecraft, RenderPass.SHADOW_CUTOUT, WorldRenderingPhase.TERRAIN_CUTOUT_MIPPED, BlockRenderLayer.CUTOUT_MIPPED, partialTicks, viewer);
			terrain(minecraft, RenderPass.SHADOW_CUTOUT, WorldRenderingPhase.TERRAIN_CUTOUT, BlockRenderLayer.CUTOUT, partialTicks, viewer);
			if (context.shaderProperties.renderSettings().shadowBlockEntities()) {
				blockEntities(minecraft.field_71441_e, viewer, distance);
			}
			framebuffer.copyDepthToSnapshot();
			if (context.shaderProperties.renderSettings().shadowTranslucent()) {
				terrain(minecraft, RenderPass.SHADOW_WATER, WorldRenderingPhase.TERRAIN_TRANSLUCENT, BlockRenderLayer.TRANSLUCENT, partialTicks, viewer);
			}
			framebuffer.generateShadowColorMipmaps();
		} finally {
			context.shadowPassActive = false;
			context.endPass();
			GL11.glMatrixMode(GL11.GL_PROJECTION);
			GL11.glPopMatrix();
			GL11.glMatrixMode(GL11.GL_MODELVIEW);
			GL11.glPopMatrix();
		}
	}

	private void terrain(Minecraft minecraft, RenderPass pass, WorldRenderingPhase phase, BlockRenderLayer layer, float partialTicks, Entity viewer) {
		context.setPhase(phase);
		if (context.bindPass(pass)) {
			minecraft.field_71438_f.func_174977_a(layer, partialTicks, 0, viewer);
		}
	}

	private void blockEntities(World world, Entity viewer, float distance) {
		ICamera culling = new ICamera() {
		};
		context.setPhase(WorldRenderingPhase.BLOCK_ENTITIES);
		if (!context.bindPass(RenderPass.SHADOW_BLOCK)) {
			return;
		}
		double x = viewer.field_70165_t;
		double y = viewer.field_70163_u;
		double z = viewer.field_70161_v;
		for (TileEntity tileEntity : world.field_147482_g) {
			BlockPos pos = tileEntity.field_174879_c;
			double dx = pos.func_177958_n() + 0.5 - x;
			double dy = pos.func_177956_o() + 0.5 - y;
			double dz = pos.func_177952_p() + 0.5 - z;
			if (context.shadowEntityCulling.shouldRenderBlockEntityInShadowMap(world, tileEntity, pos, culling, x, y, z,
					dx * dx + dy * dy + dz * dz)) {
				renderedBlockEntities.add(tileEntity);
			}
		}
	}
}
