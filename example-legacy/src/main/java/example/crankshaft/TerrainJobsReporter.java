package example.crankshaft;

import dev.engine_room.flywheel.backend.engine.DrawManager;
import dev.engine_room.flywheel.backend.engine.shaderpack.GuestIndirectDrawManager;
import dev.engine_room.flywheel.impl.BackendManagerImpl;
import dev.engine_room.flywheel.impl.visualization.VisualizationManagerImpl;
import dev.engine_room.flywheel.lib.backend.SimpleBackend;

import java.lang.reflect.Method;
import java.util.TreeSet;

import net.minecraft.client.Minecraft;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.common.Loader;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.event.FMLInitializationEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.spongepowered.asm.mixin.transformer.meta.MixinMerged;

/**
 * Prints, when the world unloads, what became of the terrain mods' translucent chunk draws: native
 * chunk OIT for Nothirium, the Sodium ports and Celeritas (L18) and Nothirium's terrain captured
 * for the shader pack (L19). The counts come from {@link example.crankshaft.mixin.TerrainLayerMixin}.
 */
@Mod(modid = "example_terrain_report", name = "CrankShaft Example terrain report", version = "1.0.0")
public final class TerrainJobsReporter {
	/** Translucent layer draws of the world renderer, those where native chunk OIT was needed or a plan open, and those where Nothirium's draws were captured. */
	public static int translucentDraws;
	public static int oitNeeded;
	public static int oitPlanOpen;
	public static int captured;

	/** The engine's draw manager at the end of the last frame (the engine is gone once the world unloads). */
	private DrawManager<?> drawManager;

	@Mod.EventHandler
	public void init(FMLInitializationEvent event) {
		MinecraftForge.EVENT_BUS.register(this);
	}

	@SubscribeEvent
	public void onRenderTick(TickEvent.RenderTickEvent event) {
		if (event.phase != TickEvent.Phase.END) {
			return;
		}
		var manager = VisualizationManagerImpl.get(Minecraft.func_71410_x().field_71441_e);
		drawManager = manager == null || manager.getEngineImpl() == null ? null : manager.getEngineImpl().drawManager();
	}

	@SubscribeEvent
	public void onWorldUnload(WorldEvent.Unload event) {
		boolean nothirium = Loader.isModLoaded("nothirium");
		boolean sodium = Loader.isModLoaded("sodium") || Loader.isModLoaded("vintagium") || Loader.isModLoaded("neonium")
				|| Loader.isModLoaded("relictium");
		if (!nothirium && !sodium && !Loader.isModLoaded("celeritas")) {
			return;
		}
		String backend = SimpleBackend.all().entrySet().stream()
				.filter(e -> e.getValue() == BackendManagerImpl.currentBackend())
				.map(e -> e.getKey().toString()).findFirst().orElse("off");
		// The class each mod draws its chunks with (Celeritas: its program, the only class CrankShaft targets).
		String mod = nothirium ? "nothirium" : sodium ? "sodium" : "celeritas";
		String target = nothirium ? "meldexun.nothirium.mc.renderer.chunk.ChunkRendererGL20"
				: sodium ? "me.jellysquid.mods.sodium.client.render.chunk.backends.multidraw.MultidrawChunkRenderBackend"
				: "org.embeddedt.embeddium.impl.gl.shader.GlProgram";
		System.out.println("[L18] CrankShaft mixins merged into " + mod + "'s " + target.substring(target.lastIndexOf('.') + 1)
				+ ": " + merged(target));
		System.out.println("[L18] translucent terrain layer drawn " + translucentDraws + " times: native chunk OIT needed "
				+ oitNeeded + ", plan open " + oitPlanOpen + "; backend " + backend);
		if (nothirium) {
			String guest = drawManager instanceof GuestIndirectDrawManager indirect
					? indirect.submittedTerrainBatches() + " batches submitted, " + indirect.uploadedTerrainBytes() + " bytes uploaded"
					: "no counts (draw manager " + (drawManager == null ? "none" : drawManager.getClass().getSimpleName()) + ")";
			System.out.println("[L19] translucent terrain layer drawn " + translucentDraws + " times: nothirium draws captured "
					+ captured + "; guest terrain " + guest);
		}
	}

	/** The CrankShaft mixins merged into the loaded class, by simple name. */
	private static TreeSet<String> merged(String className) {
		var mixins = new TreeSet<String>();
		try {
			for (Method method : Class.forName(className, false, TerrainJobsReporter.class.getClassLoader()).getDeclaredMethods()) {
				MixinMerged merged = method.getAnnotation(MixinMerged.class);
				if (merged != null && merged.mixin().startsWith("dev.engine_room.flywheel.")) {
					mixins.add(merged.mixin().substring(merged.mixin().lastIndexOf('.') + 1));
				}
			}
		} catch (ClassNotFoundException e) {
			// Not on the class path: nothing merged.
		}
		return mixins;
	}
}
