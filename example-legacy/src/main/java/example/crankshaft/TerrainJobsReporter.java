package example.crankshaft;

import dev.engine_room.flywheel.api.material.Transparency;
import dev.engine_room.flywheel.backend.engine.DrawManager;
import dev.engine_room.flywheel.backend.engine.shaderpack.GuestIndirectDrawManager;
import dev.engine_room.flywheel.impl.BackendManagerImpl;
import dev.engine_room.flywheel.impl.visualization.VisualizationManagerImpl;
import dev.engine_room.flywheel.lib.backend.SimpleBackend;

import dev.engine_room.flywheel.api.material.Transparency;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.TreeSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.renderer.chunk.RenderChunk;
import net.minecraft.util.BlockRenderLayer;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.common.Loader;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.event.FMLInitializationEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.lwjgl.BufferUtils;
import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.transformer.meta.MixinMerged;

/**
 * Prints, when the world unloads, what became of the terrain mods' translucent chunk draws: native
 * chunk OIT for Nothirium, the Sodium ports and Celeritas (L18) and Nothirium's terrain captured
 * for the shader pack (L19). The counts come from {@link example.crankshaft.mixin.TerrainLayerMixin}.
 * Without a shader host (no OptiFine, no ausm), a terrain mod's world also gets a translucent pane
 * across part of the view and an order-independent glass cube in front of it, whose pixels L18
 * reads back.
 */
@Mod(modid = "example_terrain_report", name = "CrankShaft Example terrain report", version = "1.0.0")
public final class TerrainJobsReporter {
	/** Translucent layer draws of the world renderer, those where native chunk OIT was needed or a plan open, and those where Nothirium's draws were captured. */
	public static int translucentDraws;
	/**
	 * Written by TerrainLayerMixin during the layer draw and read only when the world unloads.
	 * Nothing here resets them, so they add up over every world of a run.
	 */
	public static int oitNeeded;
	public static int oitPlanOpen;
	public static int captured;

	/** The engine's draw manager at the end of the last frame (the engine is gone once the world unloads). */
	private DrawManager<?> drawManager;
	/**
	 * Stays "no pane" unless a render tick ran in a pane world.
	 */
	private String pixels = "no pane";

	@Mod.EventHandler
	public void init(FMLInitializationEvent event) {
		// The glass is registered at init only where onWorldLoad will build the pane world. That
		// is the same test it makes.
		if (paneWorld()) {
			OptifineJobsReporter.registerGlass();
		}
		MinecraftForge.EVENT_BUS.register(this);
	}

	private static boolean terrainMod() {
		return Loader.isModLoaded("nothirium") || Loader.isModLoaded("sodium") || Loader.isModLoaded("vintagium")
				|| Loader.isModLoaded("neonium") || Loader.isModLoaded("relictium") || Loader.isModLoaded("celeritas");
	}

	private static boolean paneWorld() {
		return terrainMod() && !Loader.isModLoaded("optifine") && !Loader.isModLoaded("ausm");
	}

	/**
	 * The pane: a chunk at (0, 0, -16) whose translucent layer is one quad at z -10.5, x 4 to 16,
	 * y 1 to 6 (between the glass cube at z -9 and the example entities' cubes at z -12).
	 */
	@SubscribeEvent
	public void onWorldLoad(WorldEvent.Load event) {
		// Same gate as init. The pattern also leaves out any world that isn't a WorldClient.
		if (!paneWorld() || !(event.getWorld() instanceof WorldClient world)) {
			return;
		}
		// One quad is four vertices of 28 bytes each: three position floats, one colour int, two
		// texture floats and two light shorts (12 + 4 + 8 + 4), so 112 bytes.
		ByteBuffer data = BufferUtils.createByteBuffer(4 * 28);
		float[][] corners = {{4, 1}, {16, 1}, {16, 6}, {4, 6}};
		for (float[] corner : corners) {
			// z is relative to the chunk. The chunk at z -16 plus 5.5 puts the quad at world z
			// -10.5.
			data.putFloat(corner[0]).putFloat(corner[1]).putFloat(5.5F);
			data.putInt(0x80C06020);
			data.putFloat(corner[0] / 16.0F).putFloat(corner[1] / 8.0F);
			data.putShort((short) 240).putShort((short) 240);
		}
		var chunk = new RenderChunk(new BlockPos(0, 0, -16));
		// flip sets the limit to the 112 bytes written and the position to 0 before the buffer is
		// handed over.
		chunk.func_178565_b(BlockRenderLayer.TRANSLUCENT.ordinal()).bufferData(data.flip());
		Minecraft.func_71410_x().field_71438_f.field_72755_R.add(chunk);
		// The cube at z -9 lies between the camera side and the pane at z -10.5. Its x of 9.5
		// falls within the pane's span of 4 to 16.
		world.field_72996_f.add(new OptifineJobsReporter.GlassEntity(world, 9.5, 4.0, -9.0, Transparency.ORDER_INDEPENDENT));
	}

	@SubscribeEvent
	public void onRenderTick(TickEvent.RenderTickEvent event) {
		if (event.phase != TickEvent.Phase.END) {
			return;
		}
		var manager = VisualizationManagerImpl.get(Minecraft.func_71410_x().field_71441_e);
		// This is refreshed at the end of every frame, because the engine is gone by the time the
		// world unloads. It is null when there is no manager or no engine.
		drawManager = manager == null || manager.getEngineImpl() == null ? null : manager.getEngineImpl().drawManager();
		if (paneWorld()) {
			int[] width = new int[1];
			int[] height = new int[1];
			GLFW.glfwGetFramebufferSize(Minecraft.func_71410_x().window, width, height);
			// (6.0, 2.0, -10.5) lies on the pane quad: x is within 4 to 16, y is within 1 to 6,
			// and z is its plane.
			int[] pane = ExampleReporter.screen(6.0, 2.0, -10.5, width[0], height[0]);
			int[] glass = ExampleReporter.screen(9.5, 4.5, -8.5, width[0], height[0]);
			pixels = "sky " + rgb(ExampleReporter.pixel(4, 4)) + ", pane at (6.0, 2.0, -10.5) " + rgb(ExampleReporter.pixel(pane[0], pane[1]))
					+ ", glass cube over the pane at (9.5, 4.5, -8.5) " + rgb(ExampleReporter.pixel(glass[0], glass[1]));
		}
	}

	private static String rgb(int[] pixel) {
		return "rgb " + pixel[0] + " " + pixel[1] + " " + pixel[2];
	}

	@SubscribeEvent
	public void onWorldUnload(WorldEvent.Unload event) {
		boolean nothirium = Loader.isModLoaded("nothirium");
		boolean sodium = Loader.isModLoaded("sodium") || Loader.isModLoaded("vintagium") || Loader.isModLoaded("neonium")
				|| Loader.isModLoaded("relictium");
		// Without a terrain mod nothing is printed, so such runs have no L18 lines.
		if (!nothirium && !sodium && !Loader.isModLoaded("celeritas")) {
			return;
		}
		// The backend is found by identity with the current one. The name is "off" when no
		// registered backend matches.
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
		System.out.println("[L18] last frame's pixels: " + pixels);
		if (nothirium) {
			// Batch and byte counts come only from the guest indirect manager. Any other manager
			// is named by its class, and a missing one reports "none".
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
			// initialize false looks the class up without running its static initializer. A mod
			// that isn't loaded ends in ClassNotFoundException.
			for (Method method : Class.forName(className, false, TerrainJobsReporter.class.getClassLoader()).getDeclaredMethods()) {
				MixinMerged merged = method.getAnnotation(MixinMerged.class);
				// Only mixins from the Flywheel package count. The TreeSet sorts the simple names,
				// so the printed list has a fixed order for the test's exact match.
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
