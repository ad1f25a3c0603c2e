package dev.engine_room.flywheel.iris.engine;

import com.mojang.renderpearl.api.textures.GpuSampler;

import dev.engine_room.flywheel.api.backend.Engine;
import dev.engine_room.flywheel.api.backend.RenderContext;
import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.instance.InstanceType;
import dev.engine_room.flywheel.api.instance.Instancer;
import dev.engine_room.flywheel.api.instance.InstancerProvider;
import dev.engine_room.flywheel.api.model.Model;
import dev.engine_room.flywheel.backend.FlwBackend;
import dev.engine_room.flywheel.backend.engine.InstancerKey;
import dev.engine_room.flywheel.backend.engine.LightStorage;
import dev.engine_room.flywheel.backend.engine.embed.EnvironmentStorage;
import dev.engine_room.flywheel.backend.engine.embed.TaggedEnvironment;
import dev.engine_room.flywheel.backend.engine.terrain.GuestTerrainGate;
import dev.engine_room.flywheel.backend.engine.terrain.TerrainDispatcher;
import dev.engine_room.flywheel.backend.engine.terrain.TerrainDispatchers;
import dev.engine_room.flywheel.impl.mixin.sodium.SodiumWorldRendererAccessor;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.ChunkRenderMatrices;
import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager;
import net.irisshaders.iris.shadows.ShadowRenderer;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Vec3i;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * The engine of a level while an Iris pack is in use: instances are drawn through the pack's
 * programs by the draw manager, and, when the terrain gate is on, Sodium's terrain through the pack
 * terrain programs. Instances are placed relative to the camera's block. A failing stage logs,
 * falls back to another backend and stops this engine.
 */
public final class ExperimentalEngine implements Engine {
	private final ExperimentalDrawManager drawManager;
	private final LightStorage light = new LightStorage();
	private final EnvironmentStorage environments = new EnvironmentStorage();
	/**
	 * Stays null unless the gate is on and dispatchers are supported; every terrain method then
	 * returns false without running a stage.
	 */
	private @Nullable TerrainDispatcher terrain;
	/** The translation of the last render's view (minus the camera's block); null before it. */
	private @Nullable Vector3f origin;
	/**
	 * Never reset: after one failure every later stage is skipped for the rest of this engine's
	 * life.
	 */
	private boolean failed;

	public ExperimentalEngine(ClientLevel level, boolean indirect) {
		this.drawManager = new ExperimentalDrawManager(indirect);
		if (GuestTerrainGate.enabled() && TerrainDispatchers.isSupported()) {
			terrain = TerrainDispatchers.create();
			terrain.publishRegistry();
		}
	}

	/**
	 * Runs a stage; false when it did not draw or failed.
	 */
	private boolean run(BooleanSupplier stage) {
		if (failed) return false;
		try {
			return stage.getAsBoolean();
		} catch (RuntimeException error) {
			failed = true;
			FlwBackend.LOGGER.warn("Iris engine failed, falling back: {}", error.toString());
			drawManager.triggerFallback();
			return false;
		}
	}

	@Override
	public void render(RenderContext context) {
		var camera = context.cameraPos();
		// Floor rather than an int cast, so negative coordinates round down: x = -0.5 gives block
		// -1, not 0.
		var cameraBlock = new Vec3i((int) Math.floor(camera.x()), (int) Math.floor(camera.y()), (int) Math.floor(camera.z()));
		// Stored before the stage runs, so the shadow pass still has an origin even if this
		// render's stage fails or is skipped.
		this.origin = new Vector3f(-cameraBlock.getX(), -cameraBlock.getY(), -cameraBlock.getZ());
		run(() -> {
			drawManager.render(light, environments, new Matrix4f(context.modelView()).translate(-cameraBlock.getX(), -cameraBlock.getY(), -cameraBlock.getZ()), cameraBlock, true);
			return true;
		});
	}

	@Override
	public void renderCrumbling(RenderContext context, List<CrumblingBlock> blocks) {
		// An empty list never reaches run.
		if (!blocks.isEmpty()) run(() -> {
			drawManager.renderCrumbling(blocks);
			return true;
		});
	}

	@Override
	public InstancerProvider instancerProvider() {
		return new InstancerProvider() {
			@Override
			public <I extends Instance> Instancer<I> instancer(InstanceType<I> type, Model model) {
				// Every key from this provider uses the global environment and 0, so keys differ
				// only by type and model.
				return drawManager.getInstancer(new InstancerKey<>(TaggedEnvironment.GLOBAL, type, model, 0));
			}
		};
	}

	@Override
	public boolean isShaderPackGuest() {
		return drawManager.isShaderPackGuest();
	}

	@Override
	public boolean renderOpaqueSolidTerrain(ChunkRenderMatrices matrices, RenderSectionManager sections) {
		// Copied to a local so the lambda captures a value that has already been checked for null.
		var dispatcher = terrain;
		return dispatcher != null && run(() -> dispatcher.drawOpaqueSolid(matrices, sections, List.of()));
	}

	/**
	 * The shadow pass: the terrain when the dispatcher draws it, then the opaque instances of the
	 * last render, seen as the render sees them but from the shadow camera.
	 */
	@Override
	public boolean renderShadowTerrain(ChunkRenderMatrices matrices, RenderSectionManager sections) {
		var dispatcher = terrain;
		// Only the terrain result is returned; whether the instances drew has no effect on it.
		var drawn = dispatcher != null && run(() -> dispatcher.drawShadowTerrain(matrices, sections));
		var offset = origin;
		// Before the first render, origin is null and the shadow instances are skipped.
		if (offset != null) run(() -> {
			drawManager.draw(new Matrix4f(ShadowRenderer.MODEL_VIEW).translate(offset), true, false, true, true);
			return true;
		});
		return drawn;
	}

	/**
	 * Captures the translucent terrain and draws it with the translucent instances, order-independently
	 * when the pack has forward OIT; true when the terrain was drawn.
	 */
	@Override
	public boolean renderTranslucentOitSodium(SodiumWorldRenderer renderer, ChunkRenderMatrices matrices, double x, double y, double z, GpuSampler lightmapSampler) {
		var dispatcher = terrain;
		var sections = ((SodiumWorldRendererAccessor) (Object) renderer).flywheel$getRenderSectionManager();
		if (dispatcher == null || sections == null) return false;
		return run(() -> {
			dispatcher.prepareResidentTranslucent(matrices, sections);
			var drawn = drawManager.renderOit(light, environments, null, null, dispatcher.translucentOitReplay());
			// endFrame follows the OIT draw inside the same stage.
			dispatcher.endFrame();
			return drawn;
		});
	}

	@Override
	public void delete() {
		drawManager.delete();
		light.delete();
		environments.delete();
		// Unpublished before deletion, the reverse of the constructor's create-then-publish order.
		if (terrain != null) {
			terrain.unpublishRegistry();
			terrain.delete();
		}
	}
}
