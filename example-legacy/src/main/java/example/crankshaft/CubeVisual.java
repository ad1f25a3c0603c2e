/*
 * Draws an example entity or an example tile entity as one cube instance. An entity cube follows
 * the entity's interpolated position on each update; a tile cube is placed once at its block's
 * centre. Positions are stored relative to the world's render origin. Static counters go up on
 * construction and down on delete, and report the live visuals of each kind.
 */
package example.crankshaft;

import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.visual.EntityVisual;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.api.visualization.VisualizationManager;
import dev.engine_room.flywheel.impl.extension.TileEntityExtension;

import java.util.function.Consumer;

import net.minecraft.entity.Entity;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/**
 * One cube instance drawing an example entity (centred half a block above its feet) or an example
 * tile entity (centred in its block). Counts the visuals alive, for the report.
 */
public final class CubeVisual implements EntityVisual<ExampleEntity>, TileEntityExtension.Visual {
	/**
	 * These are read by ExampleReporter. They stay exact only while every visual created is
	 * deleted once.
	 */
	static int entityVisuals;
	static int tileEntityVisuals;

	private final CubeInstance instance;
	private final Entity entity;
	private final World world;
	private final boolean tile;

	private CubeVisual(VisualizationContext ctx, Entity entity, World world, int color, boolean tile) {
		this.entity = entity;
		this.world = world;
		this.tile = tile;
		// Each visual owns one instance from the shared cube instancer, tinted at creation.
		instance = ctx.instancer(CubeInstanceType.INSTANCE, CubeModel.INSTANCE).createInstance().color(color);
		if (tile) {
			tileEntityVisuals++;
		} else {
			entityVisuals++;
		}
	}

	static CubeVisual of(VisualizationContext ctx, ExampleEntity entity, float partialTick) {
		// The visual is placed right away, so the cube does not sit at the origin until the first
		// update.
		var visual = new CubeVisual(ctx, entity, entity.field_70170_p, 0xFF2020E0, false);
		visual.update(partialTick);
		return visual;
	}

	static CubeVisual of(VisualizationContext ctx, ExampleTileEntity tileEntity) {
		// The entity is null here, so update does nothing and the cube keeps the position set
		// here.
		var visual = new CubeVisual(ctx, null, tileEntity.field_145850_b, 0xFF20C0F0, true);
		BlockPos pos = tileEntity.field_174879_c;
		visual.place(pos.func_177958_n() + 0.5, pos.func_177956_o() + 0.5, pos.func_177952_p() + 0.5);
		return visual;
	}

	@Override
	public void update(float partialTick) {
		if (entity != null) {
			// Linear interpolation from last tick's position to this one. A previous x of 6.0, a
			// current x of 7.0 and a partial tick of 0.25 give 6.25.
			place(entity.field_70169_q + (entity.field_70165_t - entity.field_70169_q) * partialTick,
					entity.field_70167_r + (entity.field_70163_u - entity.field_70167_r) * partialTick + 0.5,
					entity.field_70166_s + (entity.field_70161_v - entity.field_70166_s) * partialTick);
		}
	}

	/** Positions the cube at world coordinates, relative to the render origin as instances are. */
	private void place(double x, double y, double z) {
		// The render origin is looked up on every call, so each placement uses the current origin.
		BlockPos origin = VisualizationManager.get(world).renderOrigin();
		instance.position((float) (x - origin.func_177958_n()), (float) (y - origin.func_177956_o()),
				(float) (z - origin.func_177952_p()));
		// Marks the handle changed after the new position is set.
		instance.setChanged();
	}

	@Override
	public void collectCrumblingInstances(Consumer<Instance> consumer) {
		consumer.accept(instance);
	}

	@Override
	public void delete() {
		// The instance is released first, then the counter for the visual's kind goes down.
		instance.handle().setDeleted();
		if (tile) {
			tileEntityVisuals--;
		} else {
			entityVisuals--;
		}
	}
}
