package dev.engine_room.flywheel.backend.engine.shaderpack;

import com.luna.ausm.impl.pipeline.vertex.ExtendedVertexFormats;

import dev.engine_room.flywheel.api.backend.RenderContext;
import dev.engine_room.flywheel.impl.RenderContextImpl;
import dev.engine_room.flywheel.impl.visualization.VisualizationManagerImpl;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.chunk.RenderChunk;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.util.BlockRenderLayer;
import net.minecraftforge.fml.common.Loader;

/** Shared queries and draw policy for the different guest renderer owners. */
public final class GuestRendering {
	private GuestRendering() {
	}

	public static VertexFormat blockVertexFormat() {
		// The extended block format applies only while a guest pass is active and the ausm mod is
		// loaded.
		return Loader.isModLoaded("ausm") && GuestRenderPass.active()
				? ExtendedVertexFormats.PIPELINE_BLOCK : DefaultVertexFormats.field_176600_a;
	}

	public static float tangentScale() {
		return GuestHost.current().tangentScale();
	}

	public static boolean ownsTranslucentChunks() {
		var visualization = VisualizationManagerImpl.get(Minecraft.func_71410_x().field_71441_e);
		if (visualization == null) {
			return false;
		}
		var engine = visualization.getEngineImpl();
		// Only a guest draw manager owns translucent chunks; a missing level view or engine means
		// vanilla keeps them.
		return engine != null && engine.drawManager() instanceof GuestRenderer;
	}

	/** Hands the layer's chunk list to the guest draw manager and clears it so vanilla draws none. */
	public static boolean renderNativeTerrain(BlockRenderLayer layer) {
		if (!GuestRenderPass.active()) {
			return false;
		}
		var minecraft = Minecraft.func_71410_x();
		var visualization = VisualizationManagerImpl.get(minecraft.field_71441_e);
		if (visualization == null || visualization.getEngineImpl() == null
				|| !(visualization.getEngineImpl().drawManager() instanceof GuestIndirectDrawManager indirect)) {
			return false;
		}
		List<RenderChunk> chunks = minecraft.field_71438_f.field_174996_N.field_178009_a;
		indirect.renderNativeTerrain(layer, chunks);
		// Clearing the shared list after handing it over keeps vanilla from drawing the same
		// chunks a second time.
		chunks.clear();
		return true;
	}

	/** Whether terrain is replayed in the shadow pass. */
	public static boolean replaysShadowTerrain() {
		// Needs both guest ownership of chunks and shadows enabled by the pack contract.
		return ownsTranslucentChunks() && GuestHost.current().contracts().properties.shadowEnabled();
	}

	/** Starts the level render for the shadow pass and, when the guest owns the chunks, draws entities. */
	public static void renderShadowOpaque(float partialTicks) {
		var minecraft = Minecraft.func_71410_x();
		var visualization = VisualizationManagerImpl.get(minecraft.field_71441_e);
		if (visualization == null) {
			return;
		}
		RenderContext context = RenderContextImpl.create(minecraft.field_71438_f, minecraft.field_71441_e,
				minecraft.func_175606_aa(), partialTicks);
		visualization.renderDispatcher().onStartLevelRender(context);
		// Entities are drawn here only when the guest also owns the chunks.
		if (ownsTranslucentChunks()) {
			visualization.renderDispatcher().afterEntities(context);
		}
	}

	/** Runs the translucent stage of the current frame in the shadow pass. */
	public static void renderShadowTranslucent() {
		if (!ownsTranslucentChunks()) {
			return;
		}
		var visualization = VisualizationManagerImpl.get(Minecraft.func_71410_x().field_71441_e);
		// Reuses the context of the frame already in progress rather than building a new one.
		visualization.renderDispatcher().afterTranslucent(visualization.currentFrameContext());
	}
}
