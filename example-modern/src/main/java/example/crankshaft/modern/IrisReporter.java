/*
 * Collects Iris state during the run and prints the M15-M21 and M24 lines at stop. register acts
 * only when Iris is loaded. It sets the pack flag that ExampleClient reads, turns off improved
 * transparency when a pack is configured, and hooks frame and report. applied runs each time a
 * pipeline state is applied: it counts Flywheel shadow pipelines and records blend equations.
 * frame() records the chosen backend, sampled texels, the shadow depth and buffers read back
 * through reflection into static strings, and report() prints whatever the last frame left there.
 * The first frame that has a pipeline samples the lamp and then starts its breaking animation, so
 * later frames show the overlay.
 */
package example.crankshaft.modern;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.backend.opengl.GlTexture;

import dev.engine_room.flywheel.api.backend.Backend;
import dev.engine_room.flywheel.backend.compile.RenderPipelineCompiler;
import dev.engine_room.flywheel.backend.vk.VkCaps;
import dev.engine_room.flywheel.impl.BackendManagerImpl;
import dev.engine_room.flywheel.impl.visualization.VisualizationManagerImpl;
import dev.engine_room.flywheel.iris.compile.GuestPipelines;
import dev.engine_room.flywheel.iris.experimental.PackPrograms;
import dev.engine_room.flywheel.lib.util.ResourceUtil;

import net.fabricmc.loader.api.FabricLoader;
import net.irisshaders.iris.Iris;
import net.irisshaders.iris.backend.PipelineState;
import net.irisshaders.iris.pipeline.GraphicsBackend;
import net.irisshaders.iris.shadows.ShadowRenderer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderPipelines;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL45C;

/**
 * The Iris jobs (M15-M21, M24) with the example's packs in run/shaderpacks ({@code -Diris.shaderpack=NAME}):
 * Improved Transparency is turned off as Iris asks and the lamp is being broken.
 */
public final class IrisReporter {
	/**
	 * Sorted by pipeline path, so the M21 line lists them in a stable order.
	 */
	private static final Map<String, String> EQUATIONS = new TreeMap<>();
	/**
	 * These defaults are what report prints when no frame has overwritten them.
	 */
	private static String chosen = "none";
	private static String shadowDepth = "not read (Vulkan)";
	private static String lampBefore;
	/**
	 * Each frame that gets past the pipeline check replaces this with five entries: crate, lamp,
	 * ground, overlap and cutout.
	 */
	private static String[] pixels = new String[4];
	private static String commands = "none";
	private static String terrainCounts = "none";
	private static String failed;
	/**
	 * Totals over the whole run, not per frame.
	 */
	private static int shadows;
	/** Whether the run uses an Iris pack (the example then draws the cutout and single-channel cubes too). */
	static boolean pack;

	private IrisReporter() {
	}

	static void register() {
		var mc = Minecraft.getInstance();
		if (!FabricLoader.getInstance().isModLoaded("iris")) {
			return;
		}
		// A pack counts as in use only when Iris returns a configured pack for the path of
		// field_71412_D.
		pack = Iris.configuredPack(mc.field_71412_D.toPath()) != null;
		if (pack) {
			mc.options.improvedTransparency().set(false);
		}
		Reports.onFrameEnd(IrisReporter::frame);
		Reports.onStop(IrisReporter::report);
	}

	/** Called once an Iris pipeline's state is applied on OpenGL (IrisBlendMixin). */
	public static void applied(PipelineState state) {
		var path = state.vanillaPipeline().getLocation().getPath();
		if (state.shadow() && path.startsWith("flywheel_")) {
			shadows++;
		}
		if (path.contains("depth_range")) {
			// Keyed by path, so a repeated apply overwrites the entry with the RGB blend equation
			// current right after the state is applied.
			EQUATIONS.put(path, "0x" + Integer.toHexString(GL20C.glGetInteger(GL20C.GL_BLEND_EQUATION_RGB)));
		}
	}

	private static void frame() {
		var mc = Minecraft.getInstance();
		var backend = BackendManagerImpl.currentBackend();
		// Refreshed every frame, so M15 shows the backend of the last frame.
		chosen = backend == null ? "none" : Backend.REGISTRY.getIdOrThrow(backend).toString();
		var pipeline = Iris.getPipelineManager().getPipelineNullable();
		// Without a pipeline or a level the fields keep their previous values.
		if (pipeline == null || mc.level == null) {
			return;
		}
		var l = ExampleClient.LAMP;
		var c = ExampleClient.CRATE;
		GpuTexture colortex0 = pipeline.renderTargets.get(0).getTextureView(false, false).texture();
		GpuTexture colortex1 = pipeline.renderTargets.get(1).getTextureView(false, false).texture();
		// The top centre of the lamp's cube: corner + 0.5 across, and + 1.25 up, which matches the
		// cube's size of 1.25.
		int[] lamp = Reports.screen(l[0] + 0.5, l[1] + 1.25, l[2] + 0.5);
		// Runs on the first qualifying frame only: the lamp texel is sampled before breaking stage
		// 5 begins.
		if (lampBefore == null) {
			lampBefore = texel(colortex0, lamp);
			mc.level.destroyBlockProgress(l[0], l[1], l[2], 5);
		}
		int[] crate = Reports.screen(c[0], c[1] + 0.6, c[2]);
		int[] ground = Reports.screen(c[0] - 3.0, c[1], c[2] + 2.0);
		// field returns null for a missing field or owner, so a broken chain yields null instead
		// of throwing.
		var engine = field(VisualizationManagerImpl.get(mc.level), "engine");
		var draws = (List<?>) field(field(engine, "drawManager"), "draws");
		// Reads words 1, 13, 25 and so on of the culling commands buffer as instance counts.
		var counts = words(field(field(field(engine, "drawManager"), "culling"), "commands"), 12, 1);
		// Trimmed to the number of draws: 3 draws against 10 words keeps the first 3.
		commands = draws == null ? "none" : counts.subList(0, Math.min(draws.size(), counts.size())) + " for " + draws.size() + " draws";
		failed = String.valueOf(field(engine, "failed"));
		counts = words(field(field(engine, "terrain"), "counts"), 1, 0);
		terrainCounts = counts.stream().mapToInt(Integer::intValue).sum() + " draws in " + counts.size() + " regions";
		var o = ExampleClient.OVERLAP;
		// Read back only on OpenGL; a Vulkan run keeps "not read (Vulkan)".
		if (!GraphicsBackend.isVulkan()) {
			var camera = mc.gameRenderer.gameRenderState().levelRenderState.cameraRenderState.pos;
			var clip = new Matrix4f(ShadowRenderer.PROJECTION).mul(ShadowRenderer.MODEL_VIEW)
					.transform(new Vector4f((float) (c[0] - camera.x), (float) (c[1] + 0.6 - camera.y), (float) (c[2] - camera.z), 1.0F));
			// Device -1..1 mapped to shadow texels: clip.x 0 at a resolution of 2048 gives column
			// 1024.
			int x = (int) ((clip.x * 0.5F + 0.5F) * ShadowRenderer.RESOLUTION), y = (int) ((clip.y * 0.5F + 0.5F) * ShadowRenderer.RESOLUTION);
			float[] depth = new float[1];
			GL45C.glGetTextureSubImage(((GlTexture) pipeline.shadowTargetsSupplier.get().getDepthTextureView(0).texture()).glId(), 0, x, y, 0, 1, 1, 1,
					GL45C.GL_DEPTH_COMPONENT, GL45C.GL_FLOAT, depth);
			shadowDepth = String.format("%.4f at [%d, %d] (the crate's top at %.4f, cleared 1.0)", depth[0], x, y, clip.z * 0.5F + 0.5F);
		}
		var t = ExampleClient.CUTOUT;
		// A quarter and three quarters across the cube's x fall in the texture's opaque and
		// transparent halves.
		int[] opaque = Reports.screen(t[0] + 0.25, t[1] + 0.5, t[2]), transparent = Reports.screen(t[0] + 0.75, t[1] + 0.5, t[2]);
		pixels = new String[] {texel(colortex0, crate) + " at " + Arrays.toString(crate), texel(colortex0, lamp),
				texel(colortex1, ground) + " at " + Arrays.toString(ground), Reports.pixelAt(o[0], o[1], o[2]),
				texel(colortex0, opaque) + " at " + Arrays.toString(opaque) + ", transparent half " + texel(colortex0, transparent) + " at " + Arrays.toString(transparent)};
	}

	private static Object field(Object owner, String name) {
		// Walks superclasses, so inherited fields are found too; a null owner gives null.
		for (var type = owner == null ? null : owner.getClass(); type != null; type = type.getSuperclass()) {
			try {
				var field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(owner);
			} catch (NoSuchFieldException e) {
				continue;
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		return null;
	}

	/** Every stride-th word of the buffer from the first, read back. */
	private static List<Integer> words(Object buffer, int stride, int first) {
		var words = new ArrayList<Integer>();
		// Anything that is not a GpuBuffer, null included, gives an empty list.
		if (buffer instanceof GpuBuffer gpu) {
			try (var view = gpu.map(true, false)) {
				var data = view.data().order(ByteOrder.nativeOrder());
				// Compares in longs; a 48-byte buffer read with stride 12 from word 1 yields only
				// word 1.
				for (int i = first; i * 4L < gpu.size(); i += stride) {
					words.add(data.getInt(i * 4));
				}
			}
		}
		return words;
	}

	private static String texel(GpuTexture texture, int[] at) {
		byte[] rgba = Reports.read(texture, at[0], at[1]);
		// Alpha is dropped, and each byte is masked to 0..255.
		return (rgba[0] & 0xFF) + " " + (rgba[1] & 0xFF) + " " + (rgba[2] & 0xFF);
	}

	private static void report() {
		var ids = new StringBuilder();
		// Each id prints its priority, or "unregistered" when the registry has no backend for it.
		for (var id : new String[] {"iris_instancing", "iris_indirect", "iris_vk_indirect"}) {
			var backend = Backend.REGISTRY.get(ResourceUtil.rl(id));
			ids.append(id).append(backend == null ? " unregistered" : " priority " + backend.priority()).append(", ");
		}
		Reports.print("M15", ids + "chosen " + chosen + " (pack " + Iris.configuredPack(Minecraft.getInstance().field_71412_D.toPath())
				+ ", Vulkan " + GraphicsBackend.isVulkan() + ", VkCaps.GPU_INSTANCE_CULL " + VkCaps.GPU_INSTANCE_CULL + ")");
		var pipeline = Iris.getPipelineManager().getPipelineNullable();
		// M16-M21 need a pipeline at stop and at least one frame that sampled the lamp.
		if (pipeline == null || lampBefore == null) {
			Reports.print("M16", "no pack in use: the Iris engine drew nothing");
		} else {
			Reports.print("M16", "engine failed " + failed + "; colortex0 under the crate " + pixels[0] + ", under the lamp " + lampBefore + " then breaking " + pixels[1]);
			Reports.print("M16", "cutout cube (alpha test 0.1, texture opaque in its left half): colortex0 opaque half " + pixels[4]);
			Reports.print("M16", "guest shadow pipelines applied (OpenGL): " + shadows + "; shadowtex0 under the crate " + shadowDepth);
			Reports.print("M17", "indirect command instance counts read back " + commands);
			Reports.print("M19", "colortex1 (terrain program's second output) on the ground " + pixels[2] + "; terrain draw counts read back: " + terrainCounts);
			var joins = Arrays.stream(LevelRenderer.class.getDeclaredMethods()).map(m -> m.getName()).filter(n -> n.contains("SodiumTranslucent")).toList();
			Reports.print("M18", "flywheel$renderTranslucent joined by " + joins + "; main pixel over the two translucent cubes " + pixels[3] + " (reverse " + Boolean.getBoolean("example.reverse") + ")");
			var deferred = ((PackPrograms) (Object) pipeline.resolver.programs).flywheel$deferredOit();
			var replay = field(field(pipeline, "compositeRenderer"), "flywheel$replay");
			Reports.print("M20", "pack " + pipeline.pack.name() + ": deferred profile " + deferred + (replay == null ? ", no replay" : ", replay fallback flags "
					+ field(replay, "lastFallback") + ", layer bound " + field(replay, "bound") + "; main pixel under the 2 translucent cubes " + pixels[3]));
			Reports.print("M21", GraphicsBackend.isVulkan() ? "Vulkan: no GL state" : "GL_BLEND_EQUATION_RGB after the OIT range pipelines' state (0x8008 = MAX): " + EQUATIONS);
		}
		// Lists the compiler's methods whose names contain guestPipeline, next to what
		// RenderPipelineCompiler.get returns for the solid entity pipeline.
		var handler = Arrays.stream(RenderPipelineCompiler.class.getDeclaredMethods()).map(m -> m.getName()).filter(n -> n.contains("guestPipeline")).toList();
		var game = RenderPipelines.SOLID_ENTITY;
		Reports.print("M24", "RenderPipelineCompiler.get(" + game.getLocation() + ") called directly, wrapped by " + handler + ": GuestPipelines.compiled "
				+ GuestPipelines.compiled(game) + ", so the regular compile wins: " + RenderPipelineCompiler.get(game).getClass().getSimpleName());
	}
}
