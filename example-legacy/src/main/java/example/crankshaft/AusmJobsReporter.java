/*
 * Builds report lines at the end of each rendered frame while ausm's pipeline is active, and
 * prints the newest set when a world unloads. The lines cover what ausm made of the active shader
 * pack and where the example cubes landed in ausm's depth targets. onRenderTick clears the shared
 * lastFrame list, then reportPack and reportDrawing append to it in that order. reportDrawing
 * reads the current GL matrices and depth textures, so it needs the GL context and must run after
 * the frame has drawn.
 */
package example.crankshaft;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.luna.ausm.api.pipeline.pack.ShaderOption;
import com.luna.ausm.impl.pipeline.PipelineContext;
import com.luna.ausm.impl.pipeline.fbo.DeferredFramebuffer;
import com.luna.ausm.impl.pipeline.fbo.ShadowFramebuffer;
import com.luna.ausm.impl.pipeline.pack.ShaderPack;

import dev.engine_room.flywheel.backend.engine.shaderpack.AusmContractShaderProperties;
import dev.engine_room.flywheel.backend.engine.shaderpack.AusmShaderPack;
import dev.engine_room.flywheel.backend.engine.shaderpack.GuestIndirectDrawManager;
import dev.engine_room.flywheel.backend.engine.shaderpack.GuestRenderer;
import dev.engine_room.flywheel.impl.visualization.VisualizationManagerImpl;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.Entity;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.common.Loader;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.event.FMLInitializationEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL45;

/**
 * Prints what ausm made of the example pack (L15: the patch plan on its properties, the pack view
 * its compiler reads, the options its scan found in CrankShaft's contract sources) and where the
 * example cubes landed in ausm's targets (L16: its gbuffer depth, its shadow map, the
 * block entities its shadow pass kept). Read at the end of each frame; the last frame's lines are
 * printed when the world unloads.
 */
@Mod(modid = "example_ausm_report", name = "CrankShaft Example ausm report", version = "1.0.0")
public final class AusmJobsReporter {
	/** Translucent chunk draws vanilla's chunk list made inside ausm's shadow pass (counted by AusmShadowChunksMixin). */
	public static int vanillaShadowTranslucentDraws;

	/**
	 * Holds the lines of the latest frame that passed the checks in onRenderTick only; each such
	 * frame clears it first, so the unload print shows one frame rather than a pile-up.
	 */
	private final List<String> lastFrame = new ArrayList<>();

	@Mod.EventHandler
	public void init(FMLInitializationEvent event) {
		// The handlers are registered only when ausm is loaded, so none of the ausm calls below
		// run without it.
		if (Loader.isModLoaded("ausm")) {
			MinecraftForge.EVENT_BUS.register(this);
		}
	}

	@SubscribeEvent
	public void onRenderTick(TickEvent.RenderTickEvent event) throws ReflectiveOperationException {
		PipelineContext pipeline = PipelineContext.getInstance();
		// Skipped frames leave lastFrame as the previous reported frame filled it.
		if (event.phase != TickEvent.Phase.END || !pipeline.isActive()) {
			return;
		}
		// Clearing comes before both reports so that the L15 lines always precede the L16 lines of
		// the same frame.
		lastFrame.clear();
		reportPack(pipeline);
		reportDrawing(pipeline, event.renderTickTime);
	}

	@SubscribeEvent
	public void onWorldUnload(WorldEvent.Unload event) {
		// If no frame was ever reported, the list is empty and nothing is printed.
		lastFrame.forEach(System.out::println);
	}

	private void reportPack(PipelineContext pipeline) {
		// A null plan means the pack's properties carry no contract patches; the rest of the pack
		// report needs the plan's prefix, so it stops there.
		var plan = AusmContractShaderProperties.of(pipeline.shaderProperties).flywheel$patches();
		if (plan == null) {
			lastFrame.add("[L15] ausm properties of pack " + pipeline.activePackName + " carry no patch plan");
			return;
		}
		ShaderPack compiled = AusmShaderPack.forCompilation(pipeline.shaderPack);
		// The resource path is the plan's prefix plus the file name; a prefix "shaders/" gives
		// "shaders/colorwheel.properties".
		String colorwheel = plan.prefix() + "colorwheel.properties";
		lastFrame.add("[L15] ausm properties of pack " + pipeline.activePackName + " carry a patch plan: "
				+ plan.resources().size() + " resources under " + plan.prefix() + ", replay profile " + plan.replayProfile());
		// The same resource is measured on disk and in the compiler's view. read turns a missing
		// file into "", so it counts as 0 chars instead of failing.
		lastFrame.add("[L15] ausm compiler pack view: " + compiled.getClass().getSimpleName() + ", " + colorwheel + " "
				+ read(pipeline.shaderPack, colorwheel).length() + " chars on disk, " + read(compiled, colorwheel).length()
				+ " chars in the view; programs compiled: " + pipeline.programs.values().stream().filter(p -> p.hasOwnProgram()).count());
		List<String> contract = new ArrayList<>();
		for (Map.Entry<String, ShaderOption> entry : pipeline.shaderOptions.entrySet()) {
			ShaderOption option = entry.getValue();
			// Takes the part after the last '/'; with no '/', lastIndexOf gives -1, so the whole
			// path is kept. "lib/clrwl_x.glsl" gives "clrwl_x.glsl".
			String file = option.path().substring(option.path().lastIndexOf('/') + 1);
			if (file.startsWith("clrwl_") || file.startsWith("crankshaft_")) {
				// The current value comes from the properties' option map; an option without an
				// entry prints as "null".
				contract.add(option.name() + "=" + pipeline.shaderProperties.options().get(option.name()) + " " + option.values()
						+ " (" + option.path() + ")");
			}
		}
		lastFrame.add("[L15] ausm option scan: " + pipeline.shaderOptions.size() + " options, from contract sources: " + contract);
	}

	private void reportDrawing(PipelineContext pipeline, float partialTicks) throws ReflectiveOperationException {
		Minecraft mc = Minecraft.func_71410_x();
		var manager = VisualizationManagerImpl.get(mc.field_71441_e);
		// A missing manager or engine leaves drawManager null, which fails the instanceof test
		// below and prints as "null".
		var drawManager = manager == null || manager.getEngineImpl() == null ? null : manager.getEngineImpl().drawManager();
		if (!(drawManager instanceof GuestRenderer guest)) {
			lastFrame.add("[L16] no guest draw manager: " + drawManager);
			return;
		}
		// Only the indirect manager exposes batch counts; any other guest renderer is reported as
		// plain instancing.
		String batches = drawManager instanceof GuestIndirectDrawManager indirect
				? indirect.submittedBatches() + " instance batches, " + indirect.submittedTerrainBatches() + " terrain batches" : "instancing";
		lastFrame.add("[L16] ausm guest drawing (" + drawManager.getClass().getSimpleName() + "): " + batches
				+ " submitted; shadow contract drawn: " + guest.shadowContractActive());
		lastFrame.add("[L10] pack identity tags uploaded with draws: " + OptifineJobsReporter.identityTags(guest));

		// The camera as the frame drew: GL matrices of the world pass, the view entity's feet (instances are placed relative to them).
		Matrix4f camera = new Matrix4f().set(matrix(GL11.GL_PROJECTION_MATRIX)).mul(new Matrix4f().set(matrix(GL11.GL_MODELVIEW_MATRIX)));
		// The view entity is the camera entity for this frame, which may differ from the player.
		Entity view = mc.func_175606_aa();
		Vec3d eye = view.func_174824_e(partialTicks);
		// Feet are the eye minus the eye height. An eye at y 4.5 with eye height 1.5 gives feet at
		// y 3.0.
		Vec3d feet = new Vec3d(eye.field_72450_a, eye.field_72448_b - view.func_70047_e(), eye.field_72449_c);
		// The product is projection times modelview, so a point goes through the modelview first.
		Matrix4f shadow = new Matrix4f().set(pipeline.shadowProjection).mul(new Matrix4f().set(pipeline.shadowModelView));
		// The read side of the ping-pong pair supplies both the depth texture and the pixel size
		// used for the projection.
		DeferredFramebuffer gbuffers = pipeline.pingPongManager.getReadBuffer();
		ShadowFramebuffer shadowMap = pipeline.shadowFramebuffer;

		List<double[]> cubes = new ArrayList<>();
		for (Entity entity : mc.field_71441_e.field_72996_f) {
			if (entity instanceof ExampleEntity) {
				// Entity cubes are centred half a block above the entity's position, as CubeVisual
				// places them.
				cubes.add(new double[] {entity.field_70165_t, entity.field_70163_u + 0.5, entity.field_70161_v});
			}
		}
		for (TileEntity tile : mc.field_71441_e.field_147482_g) {
			if (tile instanceof ExampleTileEntity) {
				BlockPos pos = tile.field_174879_c;
				// Tile entity cubes sit at the centre of their block.
				cubes.add(new double[] {pos.func_177958_n() + 0.5, pos.func_177956_o() + 0.5, pos.func_177952_p() + 0.5});
			}
		}
		int inGbuffers = 0;
		int inShadow = 0;
		List<String> details = new ArrayList<>();
		for (double[] cube : cubes) {
			// The face towards the camera (+z) in the gbuffers, the top face in the shadow map (the sun is overhead).
			float[] screen = project(camera, cube[0], cube[1], cube[2] + 0.5, feet, gbuffers.getWidth(), gbuffers.getHeight());
			// Window coordinates are truncated to whole pixels before the one-texel depth read.
			float depth = depth(gbuffers.getDepthTexture(), (int) screen[0], (int) screen[1]);
			// A cube counts as drawn when the stored depth is within 1e-3 of the face's projected
			// depth. Stored 0.98520 against face 0.98500 differs by 0.0002 and counts.
			boolean drawn = Math.abs(depth - screen[2]) < 1e-3f;
			inGbuffers += drawn ? 1 : 0;
			String line = String.format("(%.1f, %.1f, %.1f): gbuffers depth at pixel (%d, %d) %.5f (face %.5f)",
					cube[0], cube[1], cube[2], (int) screen[0], (int) screen[1], depth, screen[2]);
			if (shadowMap != null) {
				// The shadow map is square, so its resolution serves as both width and height. The
				// top face sits 0.5 above the cube's centre.
				float[] texel = project(shadow, cube[0], cube[1] + 0.5, cube[2], feet, shadowMap.resolution, shadowMap.resolution);
				float shadowDepth = depth(shadowMap.getDepthTexture(), (int) texel[0], (int) texel[1]);
				// The shadow test uses the same 1e-3 tolerance as the gbuffer test.
				boolean cast = Math.abs(shadowDepth - texel[2]) < 1e-3f;
				inShadow += cast ? 1 : 0;
				line += String.format(", shadowtex0 texel (%d, %d) depth %.5f (top %.5f)", (int) texel[0], (int) texel[1], shadowDepth, texel[2]);
			}
			details.add(line);
		}
		lastFrame.add("[L16] example cubes in ausm gbuffers: " + inGbuffers + " of " + cubes.size() + ", in ausm shadow map: "
				+ (shadowMap == null ? "no shadow map" : inShadow + " of " + cubes.size()));
		details.forEach(line -> lastFrame.add("[L16] cube " + line));
		if (shadowMap != null) {
			// The water pane over the floor of the first render chunk: translucent terrain, drawn after the opaque snapshot.
			float[] water = project(shadow, 8.0, 1.5, 8.0, feet, shadowMap.resolution, shadowMap.resolution);
			// At one texel, the opaque snapshot (shadowtex1) and the live depth (shadowtex0) are
			// read and set beside the water point's own projected depth.
			lastFrame.add(String.format("[L16] ausm shadow map terrain at (8, 8): shadowtex1 (opaque) depth %.5f, shadowtex0 depth %.5f (water %.5f);"
							+ " vanilla translucent chunk draws in the shadow pass: %d",
					depth(shadowMap.getDepthSnapshotTexture(), (int) water[0], (int) water[1]),
					depth(shadowMap.getDepthTexture(), (int) water[0], (int) water[1]), water[2], vanillaShadowTranslucentDraws));
		}
		// These are the block entities ausm's shadow pass rendered; they are compared with every
		// loaded one and with the example ones alone.
		List<TileEntity> shadowCasters = pipeline.shadowRendering.renderedBlockEntities;
		long exampleTiles = mc.field_71441_e.field_147482_g.stream().filter(t -> t instanceof ExampleTileEntity).count();
		lastFrame.add("[L16] ausm shadow pass kept " + shadowCasters.size() + " of " + mc.field_71441_e.field_147482_g.size()
				+ " block entities; example (visualized) kept: " + shadowCasters.stream().filter(t -> t instanceof ExampleTileEntity).count()
				+ " of " + exampleTiles);
	}

	/** Window coordinates (x, y, depth 0..1) of the world point under the matrix, with the point taken relative to the feet. */
	private static float[] project(Matrix4f matrix, double x, double y, double z, Vec3d feet, int width, int height) {
		// The feet offset is subtracted in double before narrowing to float, matching how
		// instances are placed relative to the camera.
		Vector4f clip = matrix.transform(new Vector4f((float) (x - feet.field_72450_a), (float) (y - feet.field_72448_b),
				(float) (z - feet.field_72449_c), 1.0f));
		// Divides by w, then maps NDC -1..1 onto 0..size and depth onto 0..1. An x/w of 0 with
		// width 1920 gives 960.
		return new float[] {(clip.x / clip.w * 0.5f + 0.5f) * width, (clip.y / clip.w * 0.5f + 0.5f) * height, clip.z / clip.w * 0.5f + 0.5f};
	}

	private static float[] matrix(int which) {
		float[] values = new float[16];
		// Reads whichever matrix the GL state holds when it is called, so the result depends on
		// the call coming after the world pass.
		GL11.glGetFloatv(which, values);
		return values;
	}

	private static float depth(int texture, int x, int y) {
		FloatBuffer data = BufferUtils.createFloatBuffer(1);
		// Reads one float from level 0 of the texture at (x, y) with OpenGL 4.5's
		// glGetTextureSubImage. The buffer is sized for exactly that single texel.
		GL45.glGetTextureSubImage(texture, 0, x, y, 0, 1, 1, 1, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, data);
		return data.get(0);
	}

	private static String read(ShaderPack pack, String path) {
		try {
			String text = ShaderPack.readString(pack, path);
			// A null read (no such file) becomes "", so the length comparison in reportPack shows
			// 0. An IOException is rethrown unchecked.
			return text == null ? "" : text;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
