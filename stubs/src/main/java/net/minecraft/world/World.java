// Stand-in for Minecraft 1.12.2's World: a dimension provider and the loaded entities and tile entities.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.entity.Entity;
import net.minecraft.tileentity.TileEntity;

public class World {
	/** provider */
	public final WorldProvider field_73011_w;
	/** loadedEntityList */
	public final List<Entity> field_72996_f = new ArrayList<>();
	/** loadedTileEntityList */
	public final List<TileEntity> field_147482_g = new ArrayList<>();

	public World(WorldProvider provider) {
		field_73011_w = provider;
	}
}
