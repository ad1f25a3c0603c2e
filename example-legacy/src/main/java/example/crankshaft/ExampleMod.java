package example.crankshaft;

import dev.engine_room.flywheel.api.visualization.EntityVisualizer;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.backend.core.Visualizers;

import net.minecraft.block.Block;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.entity.EntityList;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.event.FMLInitializationEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/**
 * A mod depending on CrankShaft: its entities and tile entities are drawn as cube instances. It
 * puts two of each into every client world that loads, in front of the example host's camera
 * (at x 8, eye height 4.5, looking towards -z), and reports what the jobs did.
 */
@Mod(modid = ExampleMod.MODID, name = "CrankShaft Example", version = "1.0.0")
public final class ExampleMod {
	public static final String MODID = "example";
	/** The example tile entities' block; registered first, so its numeric id is 0 (the example pack's block.properties). */
	public static final Block BLOCK = new Block();

	@Mod.EventHandler
	public void init(FMLInitializationEvent event) {
		// The block's place in this registry sets its numeric id, which the example pack's
		// block.properties relies on.
		Block.field_149771_c.add(BLOCK);
		EntityList.register(301, new ResourceLocation(MODID, "cube"), ExampleEntity.class);
		Visualizers.setVisualizer(ExampleEntity.class, new EntityVisualizer<ExampleEntity>() {
			@Override
			public CubeVisual createVisual(VisualizationContext ctx, ExampleEntity entity, float partialTick) {
				return CubeVisual.of(ctx, entity, partialTick);
			}

			@Override
			public boolean skipVanillaRender(ExampleEntity entity) {
				// Returning true skips vanilla rendering, so the cube instance is the entity's
				// only drawing.
				return true;
			}
		});
		Visualizers.setVisualizer(ExampleTileEntity.class, new Visualizers.TileEntityVisualizer<ExampleTileEntity>() {
			@Override
			public CubeVisual createVisual(VisualizationContext ctx, ExampleTileEntity tileEntity, float partialTick) {
				return CubeVisual.of(ctx, tileEntity);
			}

			@Override
			public boolean skipVanillaRender(ExampleTileEntity tileEntity) {
				return true;
			}
		});
		MinecraftForge.EVENT_BUS.register(this);
		// This mod registers ExampleReporter itself; the other reporters register through their
		// own @Mod classes.
		MinecraftForge.EVENT_BUS.register(new ExampleReporter());
	}

	@SubscribeEvent
	public void onWorldLoad(WorldEvent.Load event) {
		// Only client worlds receive the examples.
		if (event.getWorld() instanceof WorldClient world) {
			// Two entities 3 blocks apart at z -12, placed in view of the host camera.
			world.field_72996_f.add(new ExampleEntity(world, 6.5, 4.0, -12.0));
			world.field_72996_f.add(new ExampleEntity(world, 9.5, 4.0, -12.0));
			for (var pos : new BlockPos[] {new BlockPos(5, 6, -16), new BlockPos(10, 6, -16)}) {
				// The block is set before the tile entity is added, so the tile entity stands on
				// the example block.
				world.func_175656_a(pos, BLOCK.func_176223_P());
				world.field_147482_g.add(new ExampleTileEntity(world, pos));
			}
		}
	}
}
