package example.crankshaft;

import net.minecraft.entity.Entity;
import net.minecraft.world.World;

/** An entity of the example mod, drawn by {@link CubeVisual} as one cube instance. */
public class ExampleEntity extends Entity {
	public ExampleEntity(World world, double x, double y, double z) {
		super(world);
		// The previous positions equal the current ones, so interpolation puts the entity at its
		// spawn point from the first frame.
		field_70165_t = field_70169_q = x;
		field_70163_u = field_70167_r = y;
		field_70161_v = field_70166_s = z;
	}
}
