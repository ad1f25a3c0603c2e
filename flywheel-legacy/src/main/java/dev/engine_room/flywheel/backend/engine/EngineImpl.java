package dev.engine_room.flywheel.backend.engine;

import dev.engine_room.flywheel.api.backend.Engine;
import dev.engine_room.flywheel.api.backend.RenderContext;
import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.instance.InstanceType;
import dev.engine_room.flywheel.api.model.Model;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.backend.FlwBackend;
import dev.engine_room.flywheel.backend.gl.GlStateTracker;
import dev.engine_room.flywheel.backend.engine.embed.Environment;
import dev.engine_room.flywheel.backend.engine.embed.EnvironmentStorage;
import dev.engine_room.flywheel.backend.engine.embed.RenderIdentity;
import dev.engine_room.flywheel.backend.engine.embed.TaggedEnvironment;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityList;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/**
 * The engine of one level: hands out instancers from its draw manager, keeps the render origin
 * instances are positioned against, and drives the draw manager through each frame (opaque
 * {@link #render}, then {@link #renderOit}, then {@link #renderCrumbling}). When the draw
 * manager fails, the failure is logged, the draw manager falls back to another backend and this
 * engine draws nothing more.
 */
public class EngineImpl implements Engine {
	private static final ResourceLocation PLAYER = new ResourceLocation("minecraft", "player");

	private final World level;
	private final DrawManager<?> drawManager;
	private final int maxOriginDistance;
	private final LightStorage lightStorage = new LightStorage();
	private final EnvironmentStorage environmentStorage = new EnvironmentStorage();
	/**
	 * The untagged context; forEntity and forBlockEntity make tagged ones.
	 */
	private final Context context = new Context(TaggedEnvironment.GLOBAL);
	private BlockPos renderOrigin = new BlockPos(0, 0, 0);
	private boolean failed;
	private boolean deleted;

	/**
	 * @param maxOriginDistance how far, in blocks along any axis, the camera may get from the
	 *                          render origin before {@link #updateRenderOrigin} moves it
	 */
	public EngineImpl(World level, DrawManager<?> drawManager, int maxOriginDistance) {
		this.level = level;
		this.drawManager = drawManager;
		this.maxOriginDistance = maxOriginDistance;
	}

	public DrawManager<?> drawManager() {
		return drawManager;
	}

	/** The block instances are positioned relative to. */
	public BlockPos renderOrigin() {
		return renderOrigin;
	}

	/**
	 * Moves the render origin to the camera's block when the camera got farther than the maximum
	 * distance from it. Returns true when the origin moved: instances must then be positioned
	 * again.
	 */
	public boolean updateRenderOrigin(Entity camera) {
		// Floor, not a cast, so negative positions round down: -0.5 is block -1, where a cast
		// would give 0.
		int x = (int) Math.floor(camera.field_70165_t);
		int y = (int) Math.floor(camera.field_70163_u);
		int z = (int) Math.floor(camera.field_70161_v);
		// Example: with a maximum of 64 and the origin at x 0, a camera at block 64 keeps the
		// origin, and one at block 65 moves it to 65.
		if (Math.abs(x - renderOrigin.func_177958_n()) <= maxOriginDistance
				&& Math.abs(y - renderOrigin.func_177956_o()) <= maxOriginDistance
				&& Math.abs(z - renderOrigin.func_177952_p()) <= maxOriginDistance) {
			return false;
		}
		// The origin becomes the camera's block, so right after a move every axis is at distance
		// 0.
		renderOrigin = new BlockPos(x, y, z);
		return true;
	}

	/** The context visuals of this engine are created with. */
	public VisualizationContext createVisualizationContext() {
		return context;
	}

	/** Draws the frame's opaque work; translucent work waits for {@link #renderOit}. */
	public void render(RenderContext context) {
		run(() -> drawManager.render(lightStorage, environmentStorage));
	}

	/** Draws the frame's translucent and order-independent work, after the level's translucent terrain. */
	public void renderOit(RenderContext context) {
		run(() -> drawManager.renderOit(lightStorage, environmentStorage));
	}

	/** Draws the breaking overlays of the given blocks over their instances. */
	public void renderCrumbling(RenderContext context, List<CrumblingBlock> crumblingBlocks) {
		// With nothing breaking, the draw manager is not entered at all.
		if (crumblingBlocks.isEmpty()) {
			return;
		}
		run(() -> drawManager.renderCrumbling(crumblingBlocks));
	}

	private void run(Runnable stage) {
		// failed is never reset, so after one failure every later stage of this engine is skipped.
		if (failed || deleted) {
			return;
		}
		// The host's GL bindings (vertex array, buffers, program, textures) are put back after the stage.
		try (var state = GlStateTracker.getRestoreState()) {
			stage.run();
		} catch (RuntimeException error) {
			// The tracked GL state was restored when the try block closed, before this handler
			// runs. Only runtime exceptions start the fallback; errors propagate.
			failed = true;
			FlwBackend.LOGGER.error("Draw manager {} failed, falling back", drawManager.getClass().getSimpleName(), error);
			drawManager.triggerFallback();
		}
	}

	public void delete() {
		// Repeated deletes are ignored, so the draw manager is deleted only once.
		if (deleted) {
			return;
		}
		deleted = true;
		drawManager.delete();
	}

	/**
	 * A render identity for an entity: its registry name (players, which have none, use
	 * {@code minecraft:player}) and whether it is the client's own camera entity.
	 */
	static RenderIdentity identity(Entity entity) {
		ResourceLocation key = PLAYER;
		// Classes must match exactly: a subclass of a registered entity gets no name of its own
		// and keeps the player name.
		for (var name : EntityList.func_180124_b()) {
			if (EntityList.getClass(name) == entity.getClass()) {
				key = name;
				break;
			}
		}
		return RenderIdentity.entity(key, entity == Minecraft.func_71410_x().func_175606_aa());
	}

	/**
	 * A visualization context of this engine: visuals get their instancers through it, in its
	 * environment. When the draw manager supports render identities, contexts for an entity or
	 * block entity tag their instances with what they draw.
	 */
	public final class Context implements VisualizationContext, TaggedVisualizationContexts {
		private final Environment environment;

		private Context(Environment environment) {
			this.environment = environment;
		}

		@Override
		public <I extends Instance> AbstractInstancer<I> instancer(InstanceType<I> type, Model model) {
			return instancer(type, model, 0);
		}

		public <I extends Instance> AbstractInstancer<I> instancer(InstanceType<I> type, Model model, int bias) {
			return drawManager.getInstancer(environment, type, model, bias);
		}

		@Override
		public VisualizationContext forEntity(Entity entity) {
			// Without identity support every entity shares this context, and with it the
			// instancers of its untagged environment.
			if (!drawManager.supportsRenderIdentity()) {
				return this;
			}
			return new Context(new TaggedEnvironment(identity(entity)));
		}

		@Override
		public VisualizationContext forBlockEntity(TileEntity entity) {
			if (!drawManager.supportsRenderIdentity()) {
				return this;
			}
			return new Context(new TaggedEnvironment(RenderIdentity.blockEntity(entity.field_145850_b.func_180495_p(entity.field_174879_c))));
		}
	}
}
