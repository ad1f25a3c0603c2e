package dev.engine_room.flywheel;

import dev.engine_room.flywheel.backend.FlwBackend;
import dev.engine_room.flywheel.backend.compile.FlwPrograms;
import dev.engine_room.flywheel.backend.engine.shaderpack.GuestBackends;
import dev.engine_room.flywheel.impl.BackendManagerImpl;
import dev.engine_room.flywheel.impl.FlwConfig;
import dev.engine_room.flywheel.impl.visualization.VisualizationManagerImpl;

import net.minecraft.client.multiplayer.WorldClient;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.event.FMLInitializationEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/**
 * The mod: on init it registers the backends, reads the options and builds the shared programs on
 * the game's GL context, then follows the client's worlds. The renderer reload is hooked by
 * {@code MixinRenderGlobal}.
 */
@Mod(modid = Tags.MODID, name = Tags.MODNAME, version = Tags.VERSION)
public final class Flywheel {
	@Mod.EventHandler
	public void init(FMLInitializationEvent event) {
		// Backends are registered before anything else is set up.
		GuestBackends.init();
		FlwBackend.LOGGER.info("Light smoothness: {}", FlwConfig.INSTANCE.lightSmoothness());
		// The chunk OIT programs are built here, on the game's GL context. A failure is logged and
		// leaves them null, so init still completes.
		FlwPrograms.chunkOitPrograms();
		// Registering this object is what makes the world load and unload handlers below receive
		// Forge events.
		MinecraftForge.EVENT_BUS.register(this);
	}

	/**
	 * A client world coming in: the backend is chosen for it. Server worlds are not drawn.
	 */
	@SubscribeEvent
	public void onWorldLoad(WorldEvent.Load event) {
		// Server worlds fire the same event; the pattern match drops them.
		if (event.getWorld() instanceof WorldClient world) {
			BackendManagerImpl.onReloadLevelRenderer(world);
		}
	}

	/**
	 * A client world going away: its visuals and engine are deleted.
	 */
	@SubscribeEvent
	public void onWorldUnload(WorldEvent.Unload event) {
		if (event.getWorld() instanceof WorldClient world) {
			VisualizationManagerImpl.reset(world);
		}
	}
}
