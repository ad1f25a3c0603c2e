package example.crankshaft;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import dev.engine_room.flywheel.impl.BackendManagerImpl;
import dev.engine_room.flywheel.impl.extension.EntityExtension;
import dev.engine_room.flywheel.impl.extension.TileEntityExtension;
import dev.engine_room.flywheel.lib.backend.SimpleBackend;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.EntityRenderer;
import net.minecraft.client.renderer.RenderGlobal;
import net.minecraft.entity.Entity;
import net.minecraft.launchwrapper.IClassTransformer;
import net.minecraft.launchwrapper.Launch;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.optifine.shaders.Shaders;

import org.embeddedt.vintagefix.VintageFix;
import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.transformer.meta.MixinMerged;

/**
 * Prints what the start (L1), the class-load patches (L2), the merged-gate redirect (L3) and the
 * instance drawing (L4) did, as {@code [L<n>]} lines: L1-L3 at the first frame's end, L4 from the
 * last frame when the world unloads. Pixels are read back from the framebuffer at the end of each
 * frame, before the buffer swap.
 */
public final class ExampleReporter {
	/**
	 * Internal name with slashes, as ASM stores method owners.
	 */
	private static final String HELPER = "dev/engine_room/flywheel/lib/visualization/VisualizationHelper";
	private static final String VINTAGEFIX_MIXIN = "org.embeddedt.vintagefix.mixin.bugfix.entity_disappearing.MixinRenderGlobal";
	/** Half the side of the square of pixels read around an object's projected centre. */
	private static final int AROUND = 4;

	/** World to clip space of the entity pass 0: projection * modelview * translation by minus the render position. */
	private static final Matrix4f WORLD_TO_CLIP = new Matrix4f();

	/** Entities the vanilla entity pass 0 drew in the last frame (kept by the example's RenderGlobal mixin). */
	public static int vanillaEntitiesPass0 = -1;

	private final List<String> lastFrame = new ArrayList<>();
	private boolean reportedStart;

	/**
	 * Called at the start of the entity pass 0: keeps the GL projection and modelview the world is
	 * drawn with, and the view entity's render position the world is drawn relative to.
	 */
	public static void captureCamera(Entity view, float partialTicks) {
		float[] values = new float[16];
		GL11.glGetFloatv(GL11.GL_PROJECTION_MATRIX, values);
		WORLD_TO_CLIP.set(values);
		GL11.glGetFloatv(GL11.GL_MODELVIEW_MATRIX, values);
		WORLD_TO_CLIP.mul(new Matrix4f().set(values));
		// translate multiplies on the right, so a world point is first shifted by minus the
		// interpolated view position, then modelview and projection follow.
		WORLD_TO_CLIP.translate((float) -(view.field_70169_q + (view.field_70165_t - view.field_70169_q) * partialTicks),
				(float) -(view.field_70167_r + (view.field_70163_u - view.field_70167_r) * partialTicks),
				(float) -(view.field_70166_s + (view.field_70161_v - view.field_70166_s) * partialTicks));
	}

	@SubscribeEvent
	public void onRenderTick(TickEvent.RenderTickEvent event) {
		if (event.phase != TickEvent.Phase.END) {
			return;
		}
		Minecraft mc = Minecraft.func_71410_x();
		// L1 to L3 are printed once, at the first frame's end.
		if (!reportedStart) {
			reportedStart = true;
			reportStart();
			reportPatches(mc);
			reportMergedGates(mc);
		}
		// Only the last frame's L4 lines are kept.
		lastFrame.clear();
		recordDrawing(mc);
	}

	@SubscribeEvent
	public void onWorldUnload(WorldEvent.Unload event) {
		lastFrame.forEach(System.out::println);
	}

	private static void reportStart() {
		System.out.println("[L1] class transformers: " + Launch.classLoader.getTransformers().stream()
				.map(t -> t.getClass().getSimpleName()).toList());
		System.out.println("[L1] flywheel mixins merged: RenderGlobal " + mergedFrom(RenderGlobal.class, "dev.engine_room.flywheel.")
				+ ", EntityRenderer " + mergedFrom(EntityRenderer.class, "dev.engine_room.flywheel."));
		System.out.println("[L1] backends registered: " + SimpleBackend.all().keySet().stream().map(Object::toString).sorted().toList());
	}

	private static void reportPatches(Minecraft mc) {
		System.out.println("[L2] Entity implements EntityExtension: " + EntityExtension.class.isAssignableFrom(Entity.class)
				+ ", TileEntity implements TileEntityExtension: " + TileEntityExtension.class.isAssignableFrom(TileEntity.class));
		var world = mc.field_71441_e;
		// Plain base-class instances, so canVisualize can be compared against the example classes.
		Entity plainEntity = new Entity(world);
		TileEntity plainTile = new TileEntity(world, new BlockPos(0, 0, 0));
		Entity exampleEntity = new ExampleEntity(world, 0, 0, 0);
		TileEntity exampleTile = new ExampleTileEntity(world, new BlockPos(0, 0, 0));
		System.out.println("[L2] canVisualize: ExampleEntity " + ((EntityExtension) exampleEntity).flw$canVisualize()
				+ ", Entity " + ((EntityExtension) plainEntity).flw$canVisualize()
				+ ", ExampleTileEntity " + ((TileEntityExtension) exampleTile).flw$canVisualize()
				+ ", TileEntity " + ((TileEntityExtension) plainTile).flw$canVisualize());
		// FlwCoreTransformer is run again on RenderGlobal's class bytes to list the helper calls
		// it inserts.
		System.out.println("[L2] FlwCoreTransformer on RenderGlobal: " + helperCalls(transformed("net.minecraft.client.renderer.RenderGlobal")));
	}

	private static void reportMergedGates(Minecraft mc) {
		int merged = merged(RenderGlobal.class, VINTAGEFIX_MIXIN);
		// Zero methods merged from the vintagefix mixin is taken to mean vintagefix is not
		// present.
		if (merged == 0) {
			System.out.println("[L3] no other mod's RenderGlobal mixin merged (vintagefix not present)");
			return;
		}
		List<Entity> entities = mc.field_71441_e.field_72996_f;
		long visualized = entities.stream().filter(e -> ((EntityExtension) e).flw$skipVanillaRender()).count();
		System.out.println("[L3] vintagefix MixinRenderGlobal merged into RenderGlobal: " + merged + " method(s)");
		System.out.println("[L3] vintagefix pass gate (pass 0) let through " + VintageFix.entitiesPassed[0] + " of "
				+ entities.size() + " loaded entities; visualizers skip vanilla for " + visualized);
	}

	private void recordDrawing(Minecraft mc) {
		var world = mc.field_71441_e;
		// Finds the current backend's registered name by identity, or "off" when none matches.
		String backend = SimpleBackend.all().entrySet().stream()
				.filter(e -> e.getValue() == BackendManagerImpl.currentBackend())
				.map(e -> e.getKey().toString()).findFirst().orElse("off");
		lastFrame.add("[L4] backend " + backend + ", shader pack " + packName() + "; visuals: " + CubeVisual.entityVisuals
				+ " entity, " + CubeVisual.tileEntityVisuals + " tile entity; instances: "
				+ (CubeVisual.entityVisuals + CubeVisual.tileEntityVisuals));
		long visualized = world.field_72996_f.stream().filter(e -> ((EntityExtension) e).flw$skipVanillaRender()).count();
		long tilesSkipped = world.field_147482_g.stream().filter(t -> ((TileEntityExtension) t).flw$skipVanillaRender()).count();
		lastFrame.add("[L4] vanilla entity pass 0 drew " + vanillaEntitiesPass0 + " of " + world.field_72996_f.size()
				+ " loaded entities; visualizers skip vanilla for " + visualized + " entities, " + tilesSkipped + " tile entities");

		int[] width = new int[1];
		int[] height = new int[1];
		GLFW.glfwGetFramebufferSize(mc.window, width, height);
		// The read framebuffer binding is saved and restored afterwards, so the frame's own
		// binding is left unchanged.
		int previous = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
		GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, 0);
		// The back buffer still holds this frame, since the swap has not happened yet.
		GL11.glReadBuffer(GL11.GL_BACK);
		// The pixel at (4, 4), near the bottom-left corner, stands for the background colour.
		int[] background = pixel(4, 4);
		for (Entity entity : world.field_72996_f) {
			if (entity instanceof ExampleEntity) {
				addPixel("ExampleEntity", entity.field_70165_t, entity.field_70163_u + 0.5, entity.field_70161_v, width[0], height[0], background);
			}
		}
		for (TileEntity tile : world.field_147482_g) {
			if (tile instanceof ExampleTileEntity) {
				var pos = tile.field_174879_c;
				addPixel("ExampleTileEntity", pos.func_177958_n() + 0.5, pos.func_177956_o() + 0.5, pos.func_177952_p() + 0.5, width[0], height[0], background);
			}
		}
		GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previous);
	}

	/**
	 * Projects the centre of the cube's face towards the camera (+z) with the entity pass's camera
	 * and reads the square of pixels around it; counts those that differ from the background. The
	 * stand-in game's textures are its missing texture, whose black quarters meet at a face's centre.
	 */
	private void addPixel(String what, double x, double y, double z, int width, int height, int[] background) {
		// z + 0.5 is the centre of the face towards the camera.
		int[] at = screen(x, y, z + 0.5, width, height);
		int px = at[0];
		int py = at[1];
		int side = 2 * AROUND + 1;
		ByteBuffer data = BufferUtils.createByteBuffer(side * side * 4);
		// Window coordinates start at the bottom-left; the square is centred on the projected
		// point.
		GL11.glReadPixels(px - AROUND, py - AROUND, side, side, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, data);
		int differing = 0;
		int[] brightest = new int[3];
		for (int i = 0; i < side * side; i++) {
			// Alpha is ignored, and & 0xFF turns the signed bytes into 0..255.
			int[] rgb = {data.get(i * 4) & 0xFF, data.get(i * 4 + 1) & 0xFF, data.get(i * 4 + 2) & 0xFF};
			if (rgb[0] != background[0] || rgb[1] != background[1] || rgb[2] != background[2]) {
				differing++;
			}
			// Brightest by channel sum; ties keep the earlier pixel.
			if (rgb[0] + rgb[1] + rgb[2] > brightest[0] + brightest[1] + brightest[2]) {
				brightest = rgb;
			}
		}
		lastFrame.add(String.format("[L4] %s at (%.1f, %.1f, %.1f): %d of %d pixels around (%d, %d) differ from the background rgb %d %d %d; brightest rgb %d %d %d",
				what, x, y, z, differing, side * side, px, py, background[0], background[1], background[2],
				brightest[0], brightest[1], brightest[2]));
	}

	/** The window pixel a world position shows at, with the entity pass's camera. */
	static int[] screen(double x, double y, double z, int width, int height) {
		Vector4f clip = WORLD_TO_CLIP.transform(new Vector4f((float) x, (float) y, (float) z, 1.0F));
		// Maps NDC -1..1 to pixels and rounds. For example, x 0 on a width of 854 gives 427.
		return new int[] {Math.round((clip.x / clip.w + 1.0F) * 0.5F * width), Math.round((clip.y / clip.w + 1.0F) * 0.5F * height)};
	}

	static int[] pixel(int x, int y) {
		ByteBuffer data = BufferUtils.createByteBuffer(4);
		GL11.glReadPixels(x, y, 1, 1, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, data);
		return new int[] {data.get(0) & 0xFF, data.get(1) & 0xFF, data.get(2) & 0xFF};
	}

	private static String packName() {
		return Shaders.shaderPackLoaded ? Shaders.getShaderPackName() : "none";
	}

	/** Methods of the loaded class that Mixin merged from mixins whose class name starts with the prefix. */
	private static int merged(Class<?> target, String mixinPrefix) {
		int count = 0;
		for (Method method : target.getDeclaredMethods()) {
			MixinMerged merged = method.getAnnotation(MixinMerged.class);
			// Counts merged methods, so a mixin merging several methods counts once for each.
			if (merged != null && merged.mixin().startsWith(mixinPrefix)) {
				count++;
			}
		}
		return count;
	}

	/** The mixins (simple names) whose class name starts with the prefix and that merged methods into the loaded class. */
	private static List<String> mergedFrom(Class<?> target, String mixinPrefix) {
		var mixins = new TreeSet<String>();
		for (Method method : target.getDeclaredMethods()) {
			MixinMerged merged = method.getAnnotation(MixinMerged.class);
			if (merged != null && merged.mixin().startsWith(mixinPrefix)) {
				// A TreeSet of simple names drops duplicates and sorts them.
				mixins.add(merged.mixin().substring(merged.mixin().lastIndexOf('.') + 1));
			}
		}
		return List.copyOf(mixins);
	}

	/** The class file as the registered FlwCoreTransformer turns it out. */
	private static ClassNode transformed(String name) {
		try {
			// The loader's untransformed bytes, so only FlwCoreTransformer's changes show and not
			// the other transformers'.
			byte[] bytes = Launch.classLoader.getClassBytes(name);
			for (IClassTransformer transformer : Launch.classLoader.getTransformers()) {
				// Transformers are matched by simple name; any matches are applied in the order
				// the loader lists them.
				if (transformer.getClass().getSimpleName().equals("FlwCoreTransformer")) {
					bytes = transformer.transform(name, name, bytes);
				}
			}
			var node = new ClassNode();
			new ClassReader(bytes).accept(node, 0);
			return node;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The VisualizationHelper calls in each method, as {@code method -> [helper methods]}. */
	private static Map<String, List<String>> helperCalls(ClassNode node) {
		Map<String, List<String>> calls = new TreeMap<>();
		for (MethodNode method : node.methods) {
			for (AbstractInsnNode insn : method.instructions) {
				// Only static calls owned by the helper are kept, grouped by method name, so
				// overloads share one entry.
				if (insn instanceof MethodInsnNode call && call.getOpcode() == Opcodes.INVOKESTATIC && call.owner.equals(HELPER)) {
					calls.computeIfAbsent(method.name, k -> new ArrayList<>()).add("VisualizationHelper." + call.name);
				}
			}
		}
		return calls;
	}
}
