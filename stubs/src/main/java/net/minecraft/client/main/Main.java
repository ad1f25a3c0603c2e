// Stand-in for Minecraft's client main: 1.12.2 (with the FML calls the game makes on start) by default, the modern game after --modern; either starts the game, loads a small world, renders a few frames and shuts down.
package net.minecraft.client.main;

import java.io.File;
import java.nio.ByteBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.chunk.RenderChunk;
import net.minecraft.entity.Entity;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.BlockRenderLayer;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.DimensionType;
import net.minecraft.world.WorldProvider;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.common.LoadController;
import net.minecraftforge.fml.common.Loader;
import net.minecraftforge.fml.common.event.FMLInitializationEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.optifine.shaders.Shaders;

import com.luna.ausm.impl.pipeline.PipelineContext;

import org.lwjgl.BufferUtils;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;

/**
 * Arguments: {@code [--gameDir dir] [--shaderpack name] [--frames n]}. The shader pack is loaded
 * by OptiFine or ausm, whichever is present. Each frame: the shader host's frame start, the world
 * pass ({@code EntityRenderer.renderWorld}), the host's composites and end, the render tick's end
 * event, the buffer swap.
 *
 * <p>With {@code --modern} first: {@code [--device opengl|vulkan] [--gameDir dir] [--frames n]},
 * the modern game on that device (OpenGL by default): a small level, each frame through its
 * LevelRenderer (the opaque stage, then Improved Transparency).
 */
public final class Main {
	private Main() {
	}

	public static void main(String[] args) throws Exception {
		if (args.length > 0 && args[0].equals("--modern")) {
			modern(java.util.Arrays.copyOfRange(args, 1, args.length));
			return;
		}
		String gameDir = null;
		String shaderPack = null;
		int frames = 3;
		for (int i = 0; i + 1 < args.length; i += 2) {
			switch (args[i]) {
				case "--gameDir" -> gameDir = args[i + 1];
				case "--shaderpack" -> shaderPack = args[i + 1];
				case "--frames" -> frames = Integer.parseInt(args[i + 1]);
				default -> System.out.println("[Minecraft] Ignored argument " + args[i]);
			}
		}

		Minecraft mc = new Minecraft();
		if (gameDir != null) {
			mc.field_71412_D = new File(gameDir);
		}
		LoadController mods = new LoadController();
		mods.loadMods();
		mc.func_71384_a();
		System.out.println("[Minecraft] GL " + GL11.glGetString(GL11.GL_VERSION) + " on " + GL11.glGetString(GL11.GL_RENDERER));
		mods.distributeStateMessage(new FMLInitializationEvent());

		boolean optifine = Loader.isModLoaded("optifine");
		boolean ausm = Loader.isModLoaded("ausm");
		if (optifine) {
			if (shaderPack != null) {
				Shaders.setShaderPack(shaderPack);
			} else {
				Shaders.loadShaderPack();
			}
			System.out.println("[Minecraft] OptiFine shader pack: " + Shaders.getShaderPackName());
		}
		// ausm's pipeline only exists when ausm is present; it is active once a pack is loaded.
		PipelineContext pipeline = ausm ? PipelineContext.getInstance() : null;
		if (ausm && shaderPack != null) {
			pipeline.load(shaderPack);
			System.out.println("[Minecraft] ausm shader pack: " + pipeline.activePackName);
		}

		WorldClient world = loadWorld(mc);
		for (int frame = 0; frame < frames; frame++) {
			// Fixed at half a tick every frame, unlike the game, which takes it from its timer.
			float partialTicks = 0.5F;
			// Fixed at the window's starting size, unlike the game, which uses the current display
			// size.
			GL11.glViewport(0, 0, 854, 480);
			GL11.glClearColor(0.5F, 0.7F, 1.0F, 1.0F);
			GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
			if (optifine) {
				Shaders.beginRender();
			}
			if (pipeline != null && pipeline.isActive()) {
				pipeline.beginFrame();
			}
			setupCamera();
			if (optifine) Shaders.renderShadowMap(mc.field_71460_t, partialTicks);
			if (pipeline != null && pipeline.isActive()) pipeline.shadowRendering.renderShadowMap(partialTicks);
			mc.field_71460_t.func_78471_a(partialTicks, System.nanoTime() + 16_000_000L);
			if (pipeline != null && pipeline.isActive()) {
				// This world pass has no step between the opaque and the translucent world: the deferred programs run after it.
				pipeline.beforeTranslucent();
				pipeline.finishFrame();
			}
			if (optifine) {
				Shaders.renderCompositeFinal();
				Shaders.endRender();
			}
			MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.END, partialTicks));
			GLFW.glfwSwapBuffers(mc.window);
			GLFW.glfwPollEvents();
			int error = GL11.glGetError();
			System.out.println("[Minecraft] Frame " + frame + " rendered" + (error != GL11.GL_NO_ERROR ? ", GL error 0x" + Integer.toHexString(error) : ""));
		}

		MinecraftForge.EVENT_BUS.post(new WorldEvent.Unload(world));
		mc.field_71441_e = null;
		if (pipeline != null && pipeline.isActive()) {
			pipeline.unload();
		}
		if (optifine) {
			Shaders.uninit();
		}
		GLFW.glfwDestroyWindow(mc.window);
		GLFW.glfwTerminate();
		System.out.println("[Minecraft] Stopping");
		System.exit(0);
	}

	/**
	 * A flat overworld: the camera entity, a few entities and tile entities, two render chunks
	 * with a floor (solid) and a pane of water (translucent). The world is set on the game, the
	 * load event posted and the renderers reloaded, as the game does on joining a world.
	 */
	private static WorldClient loadWorld(Minecraft mc) {
		WorldClient world = new WorldClient(new WorldProvider(DimensionType.OVERWORLD));
		Entity camera = new Entity(world);
		place(camera, 8.0, 3.0, -6.0);
		world.field_72996_f.add(camera);
		for (int i = 0; i < 4; i++) {
			Entity entity = new Entity(world);
			place(entity, 2.0 + 4.0 * i, 1.0, 6.0);
			world.field_72996_f.add(entity);
		}
		for (int i = 0; i < 3; i++) {
			world.field_147482_g.add(new TileEntity(world, new BlockPos(4 + 6 * i, 1, 10)));
		}
		mc.field_71441_e = world;
		mc.field_175622_Z = camera;
		MinecraftForge.EVENT_BUS.post(new WorldEvent.Load(world));

		for (int x = 0; x < 32; x += 16) {
			RenderChunk chunk = new RenderChunk(new BlockPos(x, 0, 0));
			chunk.func_178565_b(BlockRenderLayer.SOLID.ordinal()).bufferData(quad(1.0F, 0xFF40A040));
			chunk.func_178565_b(BlockRenderLayer.TRANSLUCENT.ordinal()).bufferData(quad(1.5F, 0x80C06020));
			mc.field_71438_f.field_72755_R.add(chunk);
		}
		mc.field_71438_f.func_72712_a();
		return world;
	}

	private static void place(Entity entity, double x, double y, double z) {
		entity.field_70165_t = entity.field_70169_q = x;
		entity.field_70163_u = entity.field_70167_r = y;
		entity.field_70161_v = entity.field_70166_s = z;
	}

	/** One horizontal 16x16 quad at the height, in the block format (position, colour ABGR, uv, lightmap). */
	private static ByteBuffer quad(float y, int abgr) {
		ByteBuffer data = BufferUtils.createByteBuffer(4 * 28);
		float[][] corners = {{0, 0}, {0, 16}, {16, 16}, {16, 0}};
		for (float[] corner : corners) {
			data.putFloat(corner[0]).putFloat(y).putFloat(corner[1]);
			data.putInt(abgr);
			data.putFloat(corner[0] / 16.0F).putFloat(corner[1] / 16.0F);
			data.putShort((short) 240).putShort((short) 240);
		}
		return data.flip();
	}

	/** The camera transform the game sets before the world pass: a perspective projection, the view at the origin. */
	private static void setupCamera() {
		GL11.glMatrixMode(GL11.GL_PROJECTION);
		GL11.glLoadIdentity();
		float near = 0.05F;
		// Fixed here, unlike the game, which derives the far plane from the render distance.
		float far = 256.0F;
		float top = near * (float) Math.tan(Math.toRadians(70.0) / 2.0);
		float right = top * 854.0F / 480.0F;
		GL11.glFrustum(-right, right, -top, top, near, far);
		GL11.glMatrixMode(GL11.GL_MODELVIEW);
		GL11.glLoadIdentity();
	}

	/** The modern game: start on the device, a small level, the frames, stop. */
	private static void modern(String[] args) throws Exception {
		String device = "opengl";
		int frames = 3;
		Minecraft mc = new Minecraft();
		for (int i = 0; i + 1 < args.length; i += 2) {
			switch (args[i]) {
				case "--device" -> device = args[i + 1];
				case "--gameDir" -> mc.field_71412_D = new File(args[i + 1]);
				case "--frames" -> frames = Integer.parseInt(args[i + 1]);
				default -> System.out.println("[Minecraft] Ignored argument " + args[i]);
			}
		}
		mc.startModern(device, 854, 480);
		mc.setLevel(modernLevel());
		mc.gameRenderer.cameraPos.set(16.0, 14.0, 2.0);
		mc.gameRenderer.cameraPitch = (float) Math.toRadians(38.0);
		for (int frame = 0; frame < frames; frame++) {
			mc.runFrame();
			System.out.println("[Minecraft] Frame " + frame + " rendered");
		}
		mc.setLevel(null);
		mc.stopModern();
		System.out.println("[Minecraft] Stopping");
		System.exit(0);
	}

	/**
	 * A 32x32 plot, 32 high: stone, dirt and grass, a pond of water with a boat on it, panes of
	 * clear and red glass in front of the pond, a few entities (pig, zombie, slime), block entities
	 * (a chest, a beacon beam), a block being broken, and rain.
	 */
	private static ClientLevel modernLevel() {
		var level = new ClientLevel(ClientLevel.OVERWORLD, 32, 0, 32, 32);
		var water = new BlockState("water", ChunkSectionLayer.TRANSLUCENT, 0xA03F76E4);
		level.fill(0, 0, 0, 31, 2, 31, new BlockState("stone", ChunkSectionLayer.SOLID, 0xFF909090));
		level.fill(0, 3, 0, 31, 3, 31, new BlockState("dirt", ChunkSectionLayer.SOLID, 0xFF86603C));
		level.fill(0, 4, 0, 31, 4, 31, new BlockState("grass", ChunkSectionLayer.SOLID, 0xFF6DAA45));
		level.fill(10, 1, 12, 21, 1, 21, new BlockState("sand", ChunkSectionLayer.SOLID, 0xFFDBD3A0));
		level.fill(10, 2, 12, 21, 4, 21, water);
		level.fill(8, 5, 9, 14, 8, 9, new BlockState("glass", ChunkSectionLayer.TRANSLUCENT, 0x50E8F4FF));
		level.fill(12, 5, 10, 18, 7, 10, new BlockState("red_glass", ChunkSectionLayer.TRANSLUCENT, 0x90D03030));
		level.entities().add(new ClientLevel.Entity("pig", 6.5, 5.0, 10.5));
		level.entities().add(new ClientLevel.Entity("zombie", 24.5, 5.0, 12.5));
		level.entities().add(new ClientLevel.Entity("slime", 20.5, 5.0, 7.5));
		level.entities().add(new ClientLevel.Entity("boat", 15.5, 4.4, 16.5));
		level.blockEntities().add(new ClientLevel.BlockEntity("chest", 4, 5, 6));
		level.blockEntities().add(new ClientLevel.BlockEntity("beacon_beam", 26, 5, 22));
		level.destroyBlockProgress(5, 4, 5, 3);
		level.setRainLevel(0.6F);
		return level;
	}
}
