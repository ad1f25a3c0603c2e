/*
 * Reads an options file at mod start-up and, when a world loads, may place glass-cube entities and
 * a block-breaking entry that the later checks look for. At the end of each render tick it prints
 * the backend choice at once if it changed, then rebuilds a list of report lines about the shader
 * pack, the guest programs and what landed in the pack's depth, shadow and colour textures. That
 * list is printed only when the world unloads, so it shows the last frame that got past the pack
 * check. Most state is read by reflection through the get and call helpers, and pixels are read
 * back by projecting world points with the current camera or shadow matrices. The glass cube is
 * drawn through its own visual, instance, model and instance type, which read OPTIONS for their
 * shader names.
 */
package example.crankshaft;

import dev.engine_room.flywheel.api.backend.Backend;
import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.instance.InstanceHandle;
import dev.engine_room.flywheel.api.instance.InstanceType;
import dev.engine_room.flywheel.api.layout.Layout;
import dev.engine_room.flywheel.api.material.Transparency;
import dev.engine_room.flywheel.api.model.Model;
import dev.engine_room.flywheel.api.visual.EntityVisual;
import dev.engine_room.flywheel.api.visualization.EntityVisualizer;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.api.visualization.VisualizationManager;
import dev.engine_room.flywheel.backend.core.Visualizers;
import dev.engine_room.flywheel.backend.engine.embed.TaggedEnvironment;
import dev.engine_room.flywheel.backend.engine.shaderpack.ContractPatches;
import dev.engine_room.flywheel.backend.engine.shaderpack.GuestBackends;
import dev.engine_room.flywheel.backend.engine.shaderpack.GuestIndirectDrawManager;
import dev.engine_room.flywheel.backend.engine.shaderpack.GuestRenderer;
import dev.engine_room.flywheel.impl.BackendManagerImpl;
import dev.engine_room.flywheel.impl.visualization.VisualizationManagerImpl;
import dev.engine_room.flywheel.lib.backend.SimpleBackend;
import dev.engine_room.flywheel.lib.material.SimpleMaterial;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.DestroyBlockProgress;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityList;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.common.Loader;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.event.FMLInitializationEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.optifine.shaders.ClippingHelperShadow;
import net.optifine.shaders.IShaderPack;
import net.optifine.shaders.Program;
import net.optifine.shaders.Shaders;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.joml.Vector4fc;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL32;
import org.lwjgl.opengl.GL40;
import org.lwjgl.opengl.GL45;
import org.lwjgl.system.MemoryUtil;

/**
 * Prints what the OptiFine guest jobs did as {@code [L<n>]} lines: the backend choice (L5) when it
 * changes, the rest (L6-L12) from the last frame when the world unloads. Options, in
 * {@code config/example-optifine.properties} of the game dir: {@code glassCube=true} puts a
 * translucent cube (an entity of its own, {@code example:glass_cube}) in front of the camera, and
 * {@code glassTransparency} (TRANSLUCENT) lists its transparency and those of more cubes behind it;
 * {@code glassCullShader} / {@code glassVertexShader} name other shaders for its instance type;
 * {@code reloadShaderPackAtFrame=n} picks the loaded pack again after frame n, as the player does
 * in the shader menu; {@code breakingStage=n} has the block of the example tile entity at
 * (10, 6, -16) broken up to stage n.
 */
@Mod(modid = "example_optifine_report", name = "CrankShaft Example OptiFine report", version = "1.0.0")
public final class OptifineJobsReporter {
	/**
	 * Static so GlassType can read shader names from it. It stays empty when the file is absent,
	 * and then every option takes its default.
	 */
	private static final Properties OPTIONS = new Properties();
	/**
	 * Package prefix used two ways: to tell whether the pack class is the wrapper, and to load
	 * wrapper classes by name with Class.forName.
	 */
	private static final String INTERNAL = "dev.engine_room.flywheel.backend.engine.shaderpack.";

	/**
	 * Holds the report lines of one frame only. It is cleared every frame before the pack check,
	 * so if the last frame returned early, unload prints nothing.
	 */
	private final List<String> lastFrame = new ArrayList<>();
	/**
	 * Text of the last printed L5 line. Setting it to null forces the next reportChoice to print
	 * even when nothing changed.
	 */
	private String lastChoice;
	/**
	 * Counts END render ticks from 0. It is compared with reloadShaderPackAtFrame.
	 */
	private int frame;

	@Mod.EventHandler
	public void init(FMLInitializationEvent event) throws IOException {
		// Returning here also skips registering on the event bus, so none of the handlers below
		// ever run.
		if (!Loader.isModLoaded("optifine")) {
			return;
		}
		Path options = Minecraft.func_71410_x().field_71412_D.toPath().resolve("config/example-optifine.properties");
		// With no file, glassCube and breakingStage are absent and the reload frame defaults to
		// -1, which the counter never reaches.
		if (Files.isRegularFile(options)) {
			try (InputStream input = Files.newInputStream(options)) {
				OPTIONS.load(input);
			}
		}
		// Boolean.parseBoolean gives false for a missing key. Registering here, before any world
		// loads, means the visualizer is already set when onWorldLoad adds the entities.
		if (Boolean.parseBoolean(OPTIONS.getProperty("glassCube"))) {
			registerGlass();
		}
		MinecraftForge.EVENT_BUS.register(this);
	}

	/** Registers the glass cube's entity and its visualizer. */
	static void registerGlass() {
		// The entity is registered under id 300 and the name example:glass_cube. The visualizer
		// gives each GlassEntity its own GlassVisual, and skipVanillaRender returning true leaves
		// only the instanced cube drawn.
		EntityList.register(300, new ResourceLocation("example", "glass_cube"), GlassEntity.class);
		Visualizers.setVisualizer(GlassEntity.class, new EntityVisualizer<GlassEntity>() {
			@Override
			public GlassVisual createVisual(VisualizationContext ctx, GlassEntity entity, float partialTick) {
				return new GlassVisual(ctx, entity);
			}

			@Override
			public boolean skipVanillaRender(GlassEntity entity) {
				return true;
			}
		});
	}

	@SubscribeEvent
	public void onWorldLoad(WorldEvent.Load event) {
		if (Boolean.parseBoolean(OPTIONS.getProperty("glassCube"))) {
			// In front of the example entity cube at (9.5, 4.5, -12), seen from the camera; each further
			// transparency of the list puts another cube six blocks further on (the second behind it).
			String[] transparencies = OPTIONS.getProperty("glassTransparency", "TRANSLUCENT").split(",");
			for (int i = 0; i < transparencies.length; i++) {
				// Each name must match a Transparency constant exactly, because valueOf throws on
				// unknown names and split leaves spaces in place. For example, two entries place
				// cubes at z -9 and z -15.
				event.getWorld().field_72996_f.add(new GlassEntity(event.getWorld(), 9.5, 4.0, -9.0 - 6.0 * i, Transparency.valueOf(transparencies[i])));
			}
		}
		if (OPTIONS.getProperty("breakingStage") != null) {
			// The player breaks the block of the example tile entity at (10, 6, -16).
			var damage = new DestroyBlockProgress(0, new BlockPos(10, 6, -16));
			// parseInt throws when the option is not an integer.
			damage.func_73107_a(Integer.parseInt(OPTIONS.getProperty("breakingStage")));
			Minecraft.func_71410_x().field_71438_f.field_72738_E.put(0, damage);
		}
	}

	@SubscribeEvent
	public void onRenderTick(TickEvent.RenderTickEvent event) throws ReflectiveOperationException {
		// START and END both fire each frame, so filtering to END makes every counter and report
		// run once per frame.
		if (event.phase != TickEvent.Phase.END) {
			return;
		}
		// Called every frame, but it prints only when the choice text differs from lastChoice.
		reportChoice("frame " + frame);
		// The default -1 never equals frame, because frame starts at 0 and only grows.
		if (frame == Integer.parseInt(OPTIONS.getProperty("reloadShaderPackAtFrame", "-1"))) {
			// Reloads the pack under its current name. Clearing lastChoice then makes the
			// following call print a line tagged as reloaded, even if the text is the same.
			Shaders.setShaderPack(Shaders.getShaderPackName());
			lastChoice = null;
			reportChoice("frame " + frame + " shader pack reloaded");
		}
		// Incremented before the early return below, so frames without a usable pack still count
		// toward the reload frame.
		frame++;
		lastFrame.clear();
		// A reloaded pack has no programs or framebuffers until the next frame starts.
		if (!Shaders.shaderPackLoaded || Shaders.dfb == 0) {
			return;
		}
		reportPack();
		// The manager is null for a world without visualization, and then no drawing report is
		// made.
		var manager = VisualizationManagerImpl.get(Minecraft.func_71410_x().field_71441_e);
		var engine = manager == null ? null : manager.getEngineImpl();
		// Only a GuestRenderer draw manager has the fields reportDrawing reads. Other draw
		// managers leave the frame with just the L6 lines.
		if (engine != null && engine.drawManager() instanceof GuestRenderer guest) {
			reportDrawing(guest, event.renderTickTime);
		}
	}

	@SubscribeEvent
	public void onWorldUnload(WorldEvent.Unload event) {
		lastFrame.forEach(System.out::println);
	}

	/** L5: the chosen backend, the registered ones the choice saw supported, GuestBackends' switches; printed on change. */
	private void reportChoice(String when) throws ReflectiveOperationException {
		Backend current = BackendManagerImpl.currentBackend();
		var supported = new ArrayList<String>();
		String chosen = "off";
		// Copying into a TreeMap orders backends by key, so the text is the same from frame to
		// frame and the change check is not tripped by map order. chosen stays off when no
		// registered backend is the current one.
		for (var entry : new TreeMap<>(Map.copyOf(SimpleBackend.all())).entrySet()) {
			if (entry.getValue() == current) {
				chosen = entry.getKey() + " (priority " + current.priority() + ")";
			}
			if (entry.getValue().isSupported()) {
				supported.add(entry.getKey().func_110623_a() + " " + entry.getValue().priority());
			}
		}
		// The two switches are read by reflection from static fields of GuestBackends.
		String choice = "backend " + chosen + "; supported now: " + supported + "; switches: all "
				+ (staticFlag(GuestBackends.class, "available") ? "on" : "off") + ", indirect "
				+ (staticFlag(GuestBackends.class, "indirectAvailable") ? "on" : "off");
		if (!choice.equals(lastChoice)) {
			lastChoice = choice;
			System.out.println("[L5] " + when + ": " + choice);
		}
	}

	/** L6: the pack OptiFine reads, the plan it was wrapped with and what the wrapper hides. */
	private void reportPack() throws ReflectiveOperationException {
		IShaderPack pack = Shaders.getShaderPack();
		// A pack whose class lies outside the wrapper package is reported as unwrapped. The plan
		// fields below exist only on the wrapper.
		if (!pack.getClass().getName().startsWith(INTERNAL)) {
			lastFrame.add("[L6] pack " + pack.getName() + " read by OptiFine unwrapped (" + pack.getClass().getSimpleName() + ")");
			return;
		}
		// The plan comes from a no-argument method and the unwrapped pack from the delegate field,
		// both found by walking up the class chain.
		var plan = (ContractPatches.Plan) call(pack, "plan");
		var raw = (IShaderPack) get(pack, "delegate");
		int changed = 0;
		for (var resource : plan.resources().entrySet()) {
			String original = read(raw, plan.prefix() + resource.getKey());
			// Both texts are compared after turning CRLF into LF, so line-ending differences alone
			// do not count. A resource missing from the delegate also counts as changed. For
			// example, three plan resources, one absent and one differing only in CRLF, give 1.
			if (original == null || !original.replace("\r\n", "\n").equals(resource.getValue().replace("\r\n", "\n"))) {
				changed++;
			}
		}
		String colorwheel = plan.prefix() + "colorwheel.properties";
		String packFile = read(raw, colorwheel);
		lastFrame.add("[L6] pack " + pack.getName() + " read by OptiFine through " + pack.getClass().getSimpleName() + "; plan: "
				+ plan.resources().size() + " resources under " + plan.prefix() + ", " + changed + " patched by recipe or replay, emissive light "
				+ plan.emissiveLight() + ", replay profile " + plan.replayProfile());
		// The size read straight from the delegate is set beside the size OptiFine gets through
		// the wrapper for the same path.
		lastFrame.add("[L6] " + colorwheel + ": " + (packFile == null ? "absent" : packFile.length() + " bytes") + " in the pack, "
				+ read(pack, colorwheel).length() + " bytes through OptiFine");
	}

	private void reportDrawing(GuestRenderer guest, float partialTicks) throws ReflectiveOperationException {
		// Picks the job label (L10 or L9), the OIT pipeline field name, and whether the
		// indirect-only L10 and L12 lines are added.
		boolean indirect = guest instanceof GuestIndirectDrawManager;
		// GuestHost is loaded by name and its static current() is called. Its contracts supply
		// both the loaded contract sources and the properties object used for blends.
		Object host = invokeStatic(Class.forName(INTERNAL + "GuestHost"), "current");
		Object contracts = call(host, "contracts");
		Object properties = get(contracts, "properties");

		// L7 and L8: the guest programs built so far, by the contract program each resolved to.
		Map<?, ?> programs = (Map<?, ?>) get(get(guest, "programs"), "programs");
		var resolved = new TreeMap<String, Long>();
		var blends = new TreeMap<String, String>();
		int authored = 0, wrapped = 0, oit = 0, crumbling = 0, geometry = 0, tessellation = 0, instanceCode = 0;
		for (var entry : programs.entrySet()) {
			Object key = entry.getKey();
			Object program = entry.getValue();
			Object source = get(program, "authored");
			boolean shadow = (boolean) get(key, "shadow");
			boolean isOit = (boolean) get(program, "oit");
			// A program with no authored source is labelled native shadow or native gbuffers by
			// its key's shadow flag. An authored one takes its source program's sourceName.
			String name = source == null ? "native " + (shadow ? "shadow" : "gbuffers") : (String) get(get(source, "program"), "sourceName");
			if (source != null) {
				authored++;
				// Only the first draw buffer is reported.
				int buffer = ((int[]) get(source, "drawBuffers"))[0];
				// The blend method is found by its exact parameter types and is invoked with the
				// Blend constant OFF as its last argument.
				Method blend = properties.getClass().getDeclaredMethod("blend", get(source, "program").getClass(), int.class,
						Class.forName(INTERNAL + "ContractProperties$Blend"));
				blend.setAccessible(true);
				Object off = get(null, Class.forName(INTERNAL + "ContractProperties$Blend"), "OFF");
				blends.put(name, "colortex" + buffer + " " + blend.invoke(properties, get(source, "program"), buffer, off));
			} else {
				wrapped++;
			}
			oit += isOit ? 1 : 0;
			crumbling += (boolean) get(program, "crumbling") ? 1 : 0;
			// Programs that reach the same label have their draws added together. For example, two
			// native gbuffers programs with 3 and 5 draws show as 8.
			resolved.merge(name + (shadow ? " (shadow pass)" : "") + (isOit ? " (OIT)" : ""), (long) get(program, "submittedDraws"), Long::sum);
			int handle = ((dev.engine_room.flywheel.backend.gl.shader.GlProgram) get(program, "program")).handle();
			int[] shaders = new int[8];
			int[] count = new int[1];
			// Lists at most eight attached shaders, and count[0] receives how many were written.
			// Only vertex stages whose source contains flw_instanceVertex count as instance code.
			GL20.glGetAttachedShaders(handle, count, shaders);
			for (int index = 0; index < count[0]; index++) {
				int type = GL20.glGetShaderi(shaders[index], GL20.GL_SHADER_TYPE);
				geometry += type == GL32.GL_GEOMETRY_SHADER ? 1 : 0;
				tessellation += type == GL40.GL_TESS_EVALUATION_SHADER ? 1 : 0;
				if (type == GL20.GL_VERTEX_SHADER && GL20.glGetShaderSource(shaders[index]).contains("flw_instanceVertex")) {
					instanceCode++;
				}
			}
		}
		// The sources map is copied into a TreeMap so the program names print in sorted order.
		lastFrame.add("[L7] contract programs loaded from the pack: " + new TreeMap<>((Map<?, ?>) get(contracts, "sources")).keySet()
				+ "; authored contract drawn: " + guest.authoredContractActive());
		lastFrame.add("[L7] draws per resolved program: " + resolved + "; contract blends: " + blends);
		lastFrame.add("[L8] guest programs linked: " + programs.size() + " (authored contract " + authored + ", native wrapped "
				+ wrapped + ", OIT " + oit + ", crumbling " + crumbling + "); vertex stages with instance code: " + instanceCode
				+ ", geometry stages: " + geometry + ", tessellation stages: " + tessellation);

		// L9 (instancing) or L10 (indirect): the cubes in the pack's gbuffers depth and shadow map.
		String job = indirect ? "[L10] " : "[L9] ";
		Minecraft mc = Minecraft.func_71410_x();
		// Projection times modelview, read from fixed-function GL state as it stands at the end of
		// the frame. The shadow matrix is built the same way from OptiFine's shadow projection and
		// modelview.
		Matrix4f camera = new Matrix4f().set(matrix(GL11.GL_PROJECTION_MATRIX)).mul(new Matrix4f().set(matrix(GL11.GL_MODELVIEW_MATRIX)));
		Matrix4f shadow = new Matrix4f().set(Shaders.shadowProjection).mul(new Matrix4f().set(Shaders.shadowModelView));
		Entity view = mc.func_175606_aa();
		Vec3d eye = view.func_174824_e(partialTicks);
		// The feet point is the eye point lowered by the view entity's eye height. project
		// subtracts it from each world point.
		Vec3d feet = new Vec3d(eye.field_72450_a, eye.field_72448_b - view.func_70047_e(), eye.field_72449_c);
		var cubes = new ArrayList<double[]>();
		for (Entity entity : mc.field_71441_e.field_72996_f) {
			if (entity instanceof ExampleEntity) {
				// Entity cubes are centred half a block above the entity's position. Tile entity
				// cubes are centred in their block.
				cubes.add(new double[] {entity.field_70165_t, entity.field_70163_u + 0.5, entity.field_70161_v});
			}
		}
		for (TileEntity tile : mc.field_71441_e.field_147482_g) {
			if (tile instanceof ExampleTileEntity) {
				BlockPos pos = tile.field_174879_c;
				cubes.add(new double[] {pos.func_177958_n() + 0.5, pos.func_177956_o() + 0.5, pos.func_177952_p() + 0.5});
			}
		}
		int inGbuffers = 0, inShadow = 0;
		for (double[] cube : cubes) {
			// Projects the centre of each cube's +z face into window pixels. The cube counts as
			// drawn when the stored depth there is within 1e-3 of the projected depth.
			float[] face = project(camera, cube[0], cube[1], cube[2] + 0.5, feet, Shaders.renderWidth, Shaders.renderHeight);
			inGbuffers += Math.abs(depth(Shaders.dfbDepthTextures.get(0), face) - face[2]) < 1e-3F ? 1 : 0;
			// With no shadow framebuffer, only the gbuffers count is kept, and the shadow part of
			// the line is replaced by "(no shadow map)".
			if (Shaders.sfb != 0) {
				// For the shadow map the centre of the top face is used, at the shadow map's
				// square resolution.
				float[] top = project(shadow, cube[0], cube[1] + 0.5, cube[2], feet, Shaders.shadowMapResolution, Shaders.shadowMapResolution);
				inShadow += Math.abs(depth(Shaders.sfbDepthTexture, top) - top[2]) < 1e-3F ? 1 : 0;
			}
		}
		lastFrame.add(job + guest.getClass().getSimpleName() + ": example cubes in the pack's gbuffers depth " + inGbuffers + " of "
				+ cubes.size() + ", in its shadow map " + (Shaders.sfb == 0 ? "(no shadow map)" : inShadow + " of " + cubes.size())
				+ "; shadow contract drawn: " + guest.shadowContractActive());
		lastFrame.add(job + "pack identity tags uploaded with draws: " + identityTags(guest));
		if (indirect) {
			var manager = (GuestIndirectDrawManager) guest;
			int planeUniform = -1;
			// Only the last group's value survives the loop, and planeUniform stays -1 when there
			// are no groups.
			for (Object group : ((Map<?, ?>) get(guest, "groups")).values()) {
				var cull = (dev.engine_room.flywheel.backend.gl.shader.GlProgram) group.getClass().getMethod("cullProgram").invoke(group);
				planeUniform = GL20.glGetUniformi(cull.handle(), GL20.glGetUniformLocation(cull.handle(), "_flw_shadowPlaneCount"));
			}
			lastFrame.add("[L10] instance batches submitted: " + manager.submittedBatches() + "; OptiFine shadow clip planes "
					+ ClippingHelperShadow.getInstance().shadowClipPlaneCount + ", in the GPU cull program " + planeUniform);
			// L12: the terrain the VboRenderList hook handed over, by the pack program it was drawn through.
			var through = new TreeMap<String, Integer>();
			// Keyed by program name, so two ids that resolve to the same name keep only the last
			// id.
			for (Object id : ((Map<?, ?>) get(get(guest, "terrain"), "programs")).keySet()) {
				through.put(programName((Integer) id), (Integer) id);
			}
			// The floor point at (8, 1, 8) is checked in shadowtex1 with a tighter tolerance of
			// 1e-4. The result is false whenever there is no shadow framebuffer.
			float[] floor = project(shadow, 8.0, 1.0, 8.0, feet, Shaders.shadowMapResolution, Shaders.shadowMapResolution);
			lastFrame.add("[L12] terrain batches submitted: " + manager.submittedTerrainBatches() + ", bytes uploaded "
					+ manager.uploadedTerrainBytes() + "; drawn through pack programs " + through.keySet() + "; floor in the shadow map (shadowtex1): "
					+ (Shaders.sfb != 0 && Math.abs(depth(Shaders.sfbDepthTexture1, floor) - floor[2]) < 1e-4F));
		} else {
			lastFrame.add("[L12] terrain not handed over: the VboRenderList hook serves the indirect draw manager only");
		}
		// Crumbling: the breaking stage drawn over the damaged blocks' tile entity cubes, and the
		// damaged cube's front pixel in colortex0.
		long crumblingDraws = 0;
		for (Object program : programs.values()) {
			// Adds up submitted draws only from programs flagged crumbling.
			crumblingDraws += (boolean) get(program, "crumbling") ? (long) get(program, "submittedDraws") : 0;
		}
		var damaged = new ArrayList<String>();
		for (var progress : mc.field_71438_f.field_72738_E.values()) {
			BlockPos pos = progress.func_180246_b();
			// Samples the centre of the damaged block's +z face, one block past its minimum z, in
			// colortex0.
			float[] front = project(camera, pos.func_177958_n() + 0.5, pos.func_177956_o() + 0.5, pos.func_177952_p() + 1.0, feet,
					Shaders.renderWidth, Shaders.renderHeight);
			int[] rgba = texel(Shaders.dfbColorTextures.get(0), (int) front[0], (int) front[1]);
			damaged.add(pos + " stage " + progress.func_73106_e() + " rgba " + rgba[0] + " " + rgba[1] + " " + rgba[2] + " " + rgba[3]);
		}
		lastFrame.add(job + "crumbling draws issued: " + crumblingDraws + "; damaged blocks in the pack's colortex0: " + damaged);

		// L11: the shared OIT pipelines and the glass cubes' pixels in the pack's colortex0.
		var pipelines = get(guest, indirect ? "mainOit" : "guestPipelines");
		var glass = new ArrayList<String>();
		for (Entity entity : mc.field_71441_e.field_72996_f) {
			if (entity instanceof GlassEntity) {
				// Samples each glass cube at the centre of its +z face, matching the position
				// GlassVisual gives the instance.
				float[] front = project(camera, entity.field_70165_t, entity.field_70163_u + 0.5, entity.field_70161_v + 0.5, feet,
						Shaders.renderWidth, Shaders.renderHeight);
				int[] rgba = texel(Shaders.dfbColorTextures.get(0), (int) front[0], (int) front[1]);
				glass.add(((GlassEntity) entity).transparency + " rgba " + rgba[0] + " " + rgba[1] + " " + rgba[2] + " " + rgba[3]);
			}
		}
		lastFrame.add("[L11] shared OIT main pass: " + guest.sharedOitActive() + " (frames " + get(pipelines, "framesRendered")
				+ ", passes mask " + get(pipelines, "completedPasses") + "), shadow pass: " + guest.shadowOitActive() + "; glass cubes in the pack's colortex0: " + glass);
	}

	private static String programName(int id) throws ReflectiveOperationException {
		var names = new ArrayList<String>();
		// Scans the public fields of Shaders typed Program and joins the names of every program
		// with this id using "/". When none match, it falls back to "program " plus the id.
		for (Field field : Shaders.class.getFields()) {
			if (field.getType() == Program.class && ((Program) field.get(null)).getId() == id) {
				names.add(((Program) field.get(null)).getName());
			}
		}
		return names.isEmpty() ? "program " + id : String.join("/", names);
	}

	private static String read(IShaderPack pack, String path) {
		try (InputStream input = pack.getResourceAsStream(path)) {
			// Returns null both for a missing resource and for a read error, so callers cannot
			// tell the two apart. Bytes are decoded with the platform default charset.
			return input == null ? null : new String(input.readAllBytes());
		} catch (IOException error) {
			return null;
		}
	}

	private static boolean staticFlag(Class<?> type, String name) throws ReflectiveOperationException {
		return (boolean) get(null, type, name);
	}

	/** The pack identity tags the guest programs uploaded with their draws, and how many programs uploaded each. */
	static Map<String, Integer> identityTags(GuestRenderer guest) throws ReflectiveOperationException {
		var tags = new TreeMap<String, Integer>();
		for (Object program : ((Map<?, ?>) get(get(guest, "programs"), "programs")).values()) {
			int tag = (int) get(program, "uploadedTag");
			if (tag != 0 && (long) get(program, "submittedDraws") > 0) {
				tags.merge("kind " + TaggedEnvironment.kind(tag) + " id " + TaggedEnvironment.id(tag), 1, Integer::sum);
			}
		}
		return tags;
	}

	private static Object get(Object target, String name) throws ReflectiveOperationException {
		// Looks up fields from the object's runtime class. Static fields need the three-argument
		// form with a null target.
		return get(target, target.getClass(), name);
	}

	private static Object get(Object target, Class<?> type, String name) throws ReflectiveOperationException {
		// Walks from the given class up through its superclasses, so private fields declared
		// higher in the chain are found. The first class that declares the name wins.
		for (Class<?> owner = type; owner != null; owner = owner.getSuperclass()) {
			try {
				Field field = owner.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(target);
			} catch (NoSuchFieldException ignored) {
			}
		}
		// The exception names the class the search started from, not the class where it stopped.
		throw new NoSuchFieldException(type.getName() + "." + name);
	}

	private static Object call(Object target, String name) throws ReflectiveOperationException {
		// Finds only no-argument methods, searching superclasses as get does.
		for (Class<?> owner = target.getClass(); owner != null; owner = owner.getSuperclass()) {
			try {
				Method method = owner.getDeclaredMethod(name);
				method.setAccessible(true);
				return method.invoke(target);
			} catch (NoSuchMethodException ignored) {
			}
		}
		throw new NoSuchMethodException(target.getClass().getName() + "." + name);
	}

	private static Object invokeStatic(Class<?> type, String name) throws ReflectiveOperationException {
		// Unlike get and call, this looks only at methods declared on the given class itself.
		Method method = type.getDeclaredMethod(name);
		method.setAccessible(true);
		return method.invoke(null);
	}

	/** Window coordinates (x, y, depth 0..1) of the world point under the matrix, taken relative to the view entity's feet. */
	private static float[] project(Matrix4f matrix, double x, double y, double z, Vec3d feet, int width, int height) {
		Vector4f clip = matrix.transform(new Vector4f((float) (x - feet.field_72450_a), (float) (y - feet.field_72448_b),
				(float) (z - feet.field_72449_c), 1.0F));
		// Divides by w, then maps each coordinate from -1..1 to 0..1 and scales x and y to pixels.
		// For example, clip (0, 0, 0.5, 1) in a 1920 by 1080 window gives (960, 540, 0.75).
		return new float[] {(clip.x / clip.w * 0.5F + 0.5F) * width, (clip.y / clip.w * 0.5F + 0.5F) * height, clip.z / clip.w * 0.5F + 0.5F};
	}

	private static float depth(int texture, float[] window) {
		FloatBuffer data = BufferUtils.createFloatBuffer(1);
		// Reads one texel at the truncated window position from mip level 0 as a float depth.
		// glGetTextureSubImage needs OpenGL 4.5.
		GL45.glGetTextureSubImage(texture, 0, (int) window[0], (int) window[1], 0, 1, 1, 1, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, data);
		return data.get(0);
	}

	private static int[] texel(int texture, int x, int y) {
		ByteBuffer data = BufferUtils.createByteBuffer(4);
		GL45.glGetTextureSubImage(texture, 0, x, y, 0, 1, 1, 1, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, data);
		// Masking with 0xFF turns the signed bytes into 0..255 values.
		return new int[] {data.get(0) & 0xFF, data.get(1) & 0xFF, data.get(2) & 0xFF, data.get(3) & 0xFF};
	}

	private static float[] matrix(int which) {
		float[] values = new float[16];
		// GL returns the 16 values in column-major order, which is the order Matrix4f.set(float[])
		// takes.
		GL11.glGetFloatv(which, values);
		return values;
	}

	/** The translucent cube's entity, and the transparency of its material. */
	public static final class GlassEntity extends Entity {
		final Transparency transparency;

		public GlassEntity(World world, double x, double y, double z, Transparency transparency) {
			super(world);
			this.transparency = transparency;
			// Each coordinate is written to two fields at once, so the entity has one fixed
			// position whatever values are later read.
			field_70165_t = field_70169_q = x;
			field_70163_u = field_70167_r = y;
			field_70161_v = field_70166_s = z;
		}
	}

	/** One translucent cube instance (the example cube mesh, a material of the entity's transparency) of the glass instance type. */
	static final class GlassVisual implements EntityVisual<GlassEntity> {
		/**
		 * Shared by all glass visuals, so every cube of the same transparency hands the instancer
		 * the same Model object.
		 */
		private static final Map<Transparency, Model> MODELS = new EnumMap<>(Transparency.class);
		private final GlassInstance instance;

		GlassVisual(VisualizationContext ctx, GlassEntity entity) {
			// The instance is placed relative to the render origin, with y raised half a block to
			// the cube centre. setChanged marks it so its data gets written.
			instance = ctx.instancer(GlassType.INSTANCE, MODELS.computeIfAbsent(entity.transparency, GlassVisual::model)).createInstance();
			BlockPos origin = VisualizationManager.get(entity.field_70170_p).renderOrigin();
			instance.x = (float) (entity.field_70165_t - origin.func_177958_n());
			instance.y = (float) (entity.field_70163_u + 0.5 - origin.func_177956_o());
			instance.z = (float) (entity.field_70161_v - origin.func_177952_p());
			instance.handle.setChanged();
		}

		private static Model model(Transparency transparency) {
			// Reuses the first mesh of CubeModel with a new material built only from the
			// transparency. The bounding sphere is taken from CubeModel as well.
			var meshes = List.of(new Model.ConfiguredMesh(SimpleMaterial.builder().transparency(transparency).build(),
					CubeModel.INSTANCE.meshes().getFirst().mesh()));
			return new Model() {
				@Override
				public List<ConfiguredMesh> meshes() {
					return meshes;
				}

				@Override
				public Vector4fc boundingSphere() {
					return CubeModel.INSTANCE.boundingSphere();
				}
			};
		}

		/**
		 * Left empty because the cube never moves after the constructor has placed it.
		 */
		@Override
		public void update(float partialTick) {
		}

		@Override
		public void delete() {
			instance.handle.setDeleted();
		}
	}

	/** A cube instance of the glass type: position and a half-transparent green (ABGR). */
	static final class GlassInstance implements Instance {
		final InstanceHandle handle;
		float x;
		float y;
		float z;

		GlassInstance(InstanceHandle handle) {
			this.handle = handle;
		}

		@Override
		public InstanceType<?> type() {
			return GlassType.INSTANCE;
		}

		@Override
		public InstanceHandle handle() {
			return handle;
		}
	}

	/** The example cube's instance layout and shaders, unless the options name others. */
	static final class GlassType implements InstanceType<GlassInstance> {
		static final GlassType INSTANCE = new GlassType();
		/**
		 * 16 bytes, matching what write fills: three floats at offsets 0, 4 and 8, and one int at
		 * 12.
		 */
		private static final Layout LAYOUT = () -> 16;

		@Override
		public Layout layout() {
			return LAYOUT;
		}

		@Override
		public GlassInstance create(InstanceHandle handle) {
			return new GlassInstance(handle);
		}

		@Override
		public void write(long ptr, GlassInstance instance) {
			MemoryUtil.memPutFloat(ptr, instance.x);
			MemoryUtil.memPutFloat(ptr + 4, instance.y);
			MemoryUtil.memPutFloat(ptr + 8, instance.z);
			// Every instance gets the same fixed colour word.
			MemoryUtil.memPutInt(ptr + 12, 0x8020C020);
		}

		@Override
		public ResourceLocation vertexShader() {
			// The option value must parse as a resource location. Without the option, the example
			// cube shaders are used.
			return new ResourceLocation(OPTIONS.getProperty("glassVertexShader", "example:instance/cube.vert"));
		}

		@Override
		public ResourceLocation cullShader() {
			return new ResourceLocation(OPTIONS.getProperty("glassCullShader", "example:instance/cube_cull.glsl"));
		}
	}
}
