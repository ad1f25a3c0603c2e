// Stand-in for Minecraft 1.12.2's RenderGlobal: the world renderer, holding the loaded render chunks and the container that draws a layer.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.chunk.RenderChunk;
import net.minecraft.client.renderer.culling.ICamera;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.entity.Entity;
import net.minecraft.util.BlockRenderLayer;
import net.minecraftforge.client.MinecraftForgeClient;

import org.lwjgl.opengl.GL11;

public class RenderGlobal {
	/** mc */
	public final Minecraft field_72777_q;
	/** renderContainer */
	public ChunkRenderContainer field_174996_N = new VboRenderList();
	/** The render chunks in view (the game's renderInfos, without the visibility graph). */
	public final List<RenderChunk> field_72755_R = new ArrayList<>();
	/** renderManager */
	public final RenderManager field_175010_j = new RenderManager();
	/** countEntitiesRendered: entities the last entity pass drew. */
	public int field_72749_I;
	/** damagedBlocks: the blocks being broken, by the id of the entity breaking them. */
	public final Map<Integer, DestroyBlockProgress> field_72738_E = new HashMap<>();

	public RenderGlobal(Minecraft minecraft) {
		field_72777_q = minecraft;
	}

	/** loadRenderers: makes a new render container; the chunks are kept. */
	public void func_72712_a() {
		field_174996_N = new VboRenderList();
		field_174996_N = org.embeddedt.embeddium.impl.render.CeleritasWorldRenderer.replace(me.jellysquid.mods.sodium.client.render.SodiumWorldRenderer.replace(meldexun.nothirium.mc.renderer.ChunkRenderManager.replace(field_174996_N)));
	}

	/**
	 * renderBlockLayer: queues the chunks that hold vertices for the layer, relative to the view
	 * entity's position, and draws them with the block client arrays enabled. Returns how many.
	 */
	public int func_174977_a(BlockRenderLayer layer, double partialTicks, int pass, Entity entity) {
		double x = entity.field_70169_q + (entity.field_70165_t - entity.field_70169_q) * partialTicks;
		double y = entity.field_70167_r + (entity.field_70163_u - entity.field_70167_r) * partialTicks;
		double z = entity.field_70166_s + (entity.field_70161_v - entity.field_70166_s) * partialTicks;
		field_174996_N.func_178004_a(x, y, z);
		int count = 0;
		// Walks the chunks in list order for every layer and tests the vertex count. The game
		// walks them back to front for the translucent layer and tests the compiled chunk's layer.
		for (RenderChunk chunk : field_72755_R) {
			if (chunk.func_178565_b(layer.ordinal()).field_177364_c > 0) {
				field_174996_N.func_178002_a(chunk, layer);
				count++;
			}
		}
		// Only the client arrays are enabled; the game also turns the lightmap on around the draw.
		GL11.glEnableClientState(GL11.GL_VERTEX_ARRAY);
		GL11.glEnableClientState(GL11.GL_COLOR_ARRAY);
		OpenGlHelper.func_77472_b(OpenGlHelper.field_77478_a);
		GL11.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
		OpenGlHelper.func_77472_b(OpenGlHelper.field_77476_b);
		GL11.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
		OpenGlHelper.func_77472_b(OpenGlHelper.field_77478_a);
		field_174996_N.renderChunkLayer(layer);
		GL11.glDisableClientState(GL11.GL_VERTEX_ARRAY);
		GL11.glDisableClientState(GL11.GL_COLOR_ARRAY);
		OpenGlHelper.func_77472_b(OpenGlHelper.field_77476_b);
		GL11.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
		OpenGlHelper.func_77472_b(OpenGlHelper.field_77478_a);
		GL11.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
		return count;
	}

	/**
	 * renderEntities: counts the loaded entities of the world that pass Forge's gate for the
	 * current render pass and the render manager's test from the view entity's position (the
	 * entity renderers themselves are not stood in for).
	 */
	public void func_180446_a(Entity view, ICamera camera, float partialTicks) {
		int pass = MinecraftForgeClient.getRenderPass();
		double x = view.field_70169_q + (view.field_70165_t - view.field_70169_q) * partialTicks;
		double y = view.field_70167_r + (view.field_70163_u - view.field_70167_r) * partialTicks;
		double z = view.field_70166_s + (view.field_70161_v - view.field_70166_s) * partialTicks;
		field_72749_I = 0;
		for (Entity entity : field_72777_q.field_71441_e.field_72996_f) {
			if (entity.shouldRenderInPass(pass) && field_175010_j.func_178635_a(entity, camera, x, y, z)) {
				field_72749_I++;
			}
		}
	}

	/**
	 * drawBlockDamageTexture: draws the breaking stage of each damaged block over its block model.
	 * Block models are not stood in for, so nothing is drawn here.
	 */
	public void func_174981_a(Tessellator tessellator, BufferBuilder buffer, Entity entity, float partialTicks) {
	}
}
