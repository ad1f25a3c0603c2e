// Stand-in for OptiFine 1.12.2's Shaders: loads a shader pack from <gameDir>/shaderpacks, compiles its world programs and renders its shadow, composite and final passes.
package net.optifine.shaders;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.EntityRenderer;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.RenderGlobal;
import net.minecraft.client.renderer.culling.ICamera;
import net.minecraft.entity.Entity;
import net.minecraft.util.BlockRenderLayer;
import net.minecraftforge.client.MinecraftForgeClient;
import net.optifine.render.GlBlendState;
import net.optifine.shaders.config.MacroProcessor;
import net.optifine.shaders.config.ShaderOption;
import net.optifine.shaders.config.ShaderPackParser;
import net.optifine.shaders.uniform.CustomUniforms;
import net.optifine.shaders.uniform.ShaderUniforms;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.ARBFragmentShader;
import org.lwjgl.opengl.ARBGeometryShader4;
import org.lwjgl.opengl.ARBShaderObjects;
import org.lwjgl.opengl.ARBVertexShader;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL43;
import org.lwjgl.opengl.GL44;
import org.lwjgl.opengl.GL45;

/**
 * A frame goes: {@link #beginRender()} (initialises the pack on first use, clears the gbuffers
 * framebuffer), {@link #renderShadowMap} when the pack has a shadow program, the game's draws
 * under {@link #useProgram} of gbuffers programs, optionally
 * {@link #preWater()}, {@link #renderCompositeFinal()} (composites into the flip targets, then the
 * final program to the default framebuffer) and {@link #endRender()}.
 */
public class Shaders {
	private static final Logger LOGGER = LogManager.getLogger("Shaders");
	private static final int COLOR_TARGETS = 8;
	private static final String[] COLOR_NAMES = {"gcolor", "gdepth", "gnormal", "composite", "gaux1", "gaux2", "gaux3", "gaux4"};
	private static final Pattern DRAWBUFFERS = Pattern.compile("^\\s*/\\*\\s*DRAWBUFFERS\\s*:\\s*([0-7]+)\\s*\\*/\\s*$");
	private static final Pattern MIPMAP = Pattern.compile("^\\s*const\\s+bool\\s+(\\w+)MipmapEnabled\\s*=\\s*true\\s*;.*$");
	private static final Pattern FORMAT = Pattern.compile("^\\s*const\\s+int\\s+(\\w+)Format\\s*=\\s*(\\w+)\\s*;.*$");
	private static final Pattern INSTANCES = Pattern.compile("^\\s*const\\s+int\\s+countInstances\\s*=\\s*(\\d+)\\s*;.*$");
	private static final Pattern SHADOW_RESOLUTION = Pattern.compile("^\\s*const\\s+int\\s+shadowMapResolution\\s*=\\s*(\\d+)\\s*;.*$");
	private static final Pattern SHADOW_DISTANCE = Pattern.compile("^\\s*const\\s+float\\s+shadowDistance\\s*=\\s*([0-9.]+)f?\\s*;.*$");
	/** Texture units of shadowtex0 and shadowcolor0 in the pack's programs. */
	private static final int SHADOW_TEXTURE_UNIT = 4;
	private static final int SHADOW_TEXTURE1_UNIT = 5;
	/**
	 * OptiFine also binds shadowcolor1 to unit 14 and noisetex to unit 15; this stub sets neither
	 * sampler.
	 */
	private static final int SHADOW_COLOR_UNIT = 13;
	private static final Pattern VECTOR = Pattern.compile("^vec[234]\\((.*)\\)$");
	private static final Map<String, Integer> FORMATS = Map.ofEntries(
			Map.entry("R8", GL30.GL_R8), Map.entry("RG8", GL30.GL_RG8), Map.entry("RGB8", GL11.GL_RGB8), Map.entry("RGBA8", GL11.GL_RGBA8),
			Map.entry("R16", GL30.GL_R16), Map.entry("RG16", GL30.GL_RG16), Map.entry("RGB16", GL11.GL_RGB16), Map.entry("RGBA16", GL11.GL_RGBA16),
			Map.entry("R16F", GL30.GL_R16F), Map.entry("RG16F", GL30.GL_RG16F), Map.entry("RGB16F", GL30.GL_RGB16F), Map.entry("RGBA16F", GL30.GL_RGBA16F),
			Map.entry("R32F", GL30.GL_R32F), Map.entry("RG32F", GL30.GL_RG32F), Map.entry("RGB32F", GL30.GL_RGB32F), Map.entry("RGBA32F", GL30.GL_RGBA32F),
			Map.entry("R11F_G11F_B10F", GL30.GL_R11F_G11F_B10F), Map.entry("RGB10_A2", GL11.GL_RGB10_A2));
	private static final Map<String, Integer> BLEND_FACTORS = Map.ofEntries(
			Map.entry("ZERO", GL11.GL_ZERO), Map.entry("ONE", GL11.GL_ONE),
			Map.entry("SRC_COLOR", GL11.GL_SRC_COLOR), Map.entry("ONE_MINUS_SRC_COLOR", GL11.GL_ONE_MINUS_SRC_COLOR),
			Map.entry("DST_COLOR", GL11.GL_DST_COLOR), Map.entry("ONE_MINUS_DST_COLOR", GL11.GL_ONE_MINUS_DST_COLOR),
			Map.entry("SRC_ALPHA", GL11.GL_SRC_ALPHA), Map.entry("ONE_MINUS_SRC_ALPHA", GL11.GL_ONE_MINUS_SRC_ALPHA),
			Map.entry("DST_ALPHA", GL11.GL_DST_ALPHA), Map.entry("ONE_MINUS_DST_ALPHA", GL11.GL_ONE_MINUS_DST_ALPHA),
			Map.entry("SRC_ALPHA_SATURATE", GL11.GL_SRC_ALPHA_SATURATE));

	/**
	 * The programs here are a subset of OptiFine's, which also has sky, clouds, hand, weather,
	 * deferred and prepare programs, among others.
	 */
	private static final List<Program> ProgramsAll = new ArrayList<>();
	public static final Program ProgramNone = new Program(0, "", ProgramStage.NONE, null);
	public static final Program ProgramBasic = make("gbuffers_basic", ProgramStage.GBUFFERS, ProgramNone);
	public static final Program ProgramTextured = make("gbuffers_textured", ProgramStage.GBUFFERS, ProgramBasic);
	public static final Program ProgramTexturedLit = make("gbuffers_textured_lit", ProgramStage.GBUFFERS, ProgramTextured);
	public static final Program ProgramTerrain = make("gbuffers_terrain", ProgramStage.GBUFFERS, ProgramTexturedLit);
	public static final Program ProgramTerrainSolid = make("gbuffers_terrain_solid", ProgramStage.GBUFFERS, ProgramTerrain);
	public static final Program ProgramTerrainCutoutMip = make("gbuffers_terrain_cutout_mip", ProgramStage.GBUFFERS, ProgramTerrain);
	public static final Program ProgramTerrainCutout = make("gbuffers_terrain_cutout", ProgramStage.GBUFFERS, ProgramTerrain);
	public static final Program ProgramDamagedBlock = make("gbuffers_damagedblock", ProgramStage.GBUFFERS, ProgramTerrain);
	public static final Program ProgramBlock = make("gbuffers_block", ProgramStage.GBUFFERS, ProgramTerrain);
	public static final Program ProgramBeaconBeam = make("gbuffers_beaconbeam", ProgramStage.GBUFFERS, ProgramTextured);
	public static final Program ProgramEntities = make("gbuffers_entities", ProgramStage.GBUFFERS, ProgramTexturedLit);
	public static final Program ProgramArmorGlint = make("gbuffers_armor_glint", ProgramStage.GBUFFERS, ProgramTextured);
	public static final Program ProgramSpiderEyes = make("gbuffers_spidereyes", ProgramStage.GBUFFERS, ProgramTextured);
	public static final Program ProgramWater = make("gbuffers_water", ProgramStage.GBUFFERS, ProgramTerrain);
	public static final Program ProgramShadow = make("shadow", ProgramStage.SHADOW, ProgramNone);
	private static final Program[] ProgramsComposite = composites();
	public static final Program ProgramFinal = make("final", ProgramStage.COMPOSITE, ProgramNone);

	public static boolean shaderPackLoaded;
	/** True when the pack renders its own shadow map, so the vanilla entity blob shadows are skipped. */
	public static boolean shouldSkipDefaultShadow;
	public static boolean isShadowPass;
	/** True while drawing into the gbuffers framebuffer; useProgram then sets the program's draw buffers. */
	public static boolean isRenderingDfb;
	public static boolean isRenderingWorld;
	public static int frameCounter;
	/** The shadow framebuffer with shadowtex0 (depth) and shadowcolor0; 0 while the pack has no shadow program. */
	public static int sfb;
	public static int sfbDepthTexture;
	/** shadowtex1: the shadow depth before translucent terrain. */
	public static int sfbDepthTexture1;
	public static int sfbColorTexture;
	public static int shadowMapResolution;
	/** Half the side of the shadow box around the camera, in blocks. */
	public static float shadowMapHalfPlane;
	/** The matrices of the last shadow pass (camera-relative world to shadow clip space), column-major. */
	public static final FloatBuffer shadowProjection = BufferUtils.createFloatBuffer(16);
	public static final FloatBuffer shadowModelView = BufferUtils.createFloatBuffer(16);
	public static int renderWidth;
	public static int renderHeight;
	/** The gbuffers/composite framebuffer. */
	public static int dfb;
	/** Colour targets: main banks 0 to 7, alternate banks 8 to 15. */
	public static final IntBuffer dfbColorTextures = BufferUtils.createIntBuffer(COLOR_TARGETS * 2);
	/** depthtex0 (attached), depthtex1 (before translucents), depthtex2 (before composites). */
	public static final IntBuffer dfbDepthTextures = BufferUtils.createIntBuffer(3);
	public static final FlipTextures dfbColorTexturesFlip = new FlipTextures(dfbColorTextures, COLOR_TARGETS);
	/** Texture unit each colour target is sampled from in composite programs. */
	public static final int[] colorTextureImageUnit = {0, 1, 2, 3, 7, 8, 9, 10};
	private static final int[] depthTextureImageUnit = {6, 11, 12};
	public static Program activeProgram = ProgramNone;
	public static int activeProgramID;
	public static IntBuffer activeDrawBuffers;
	public static final ShaderUniforms shaderUniforms = new ShaderUniforms();
	public static CustomUniforms customUniforms;

	private static final IntBuffer drawBuffersNone = drawBuffers("");
	private static final IntBuffer drawBuffersAll = drawBuffers("01234567");
	private static String currentShaderName;
	private static IShaderPack shaderPack;
	private static ShaderOption[] shaderPackOptions = new ShaderOption[0];
	private static Properties shaderPackProperties = new Properties();
	private static boolean isShaderPackInitialized;
	private static final int[] colorTextureFormats = new int[COLOR_TARGETS];
	/** The blend state a program's own blend setting replaced, restored when a program without one is used. */
	private static GlBlendState savedBlend;

	private static Program make(String name, ProgramStage stage, Program backup) {
		var program = new Program(ProgramsAll.size(), name, stage, backup);
		ProgramsAll.add(program);
		return program;
	}

	private static Program[] composites() {
		var programs = new Program[16];
		for (int index = 0; index < programs.length; index++) {
			programs[index] = make(index == 0 ? "composite" : "composite" + index, ProgramStage.COMPOSITE, ProgramNone);
		}
		return programs;
	}

	private static IntBuffer drawBuffers(String targets) {
		IntBuffer buffer = BufferUtils.createIntBuffer(Math.max(targets.length(), 1));
		if (targets.isEmpty()) {
			buffer.put(GL11.GL_NONE);
		}
		for (char target : targets.toCharArray()) {
			buffer.put(GL30.GL_COLOR_ATTACHMENT0 + (target - '0'));
		}
		return buffer.flip();
	}

	// ---- pack loading ----

	/** Selects a pack by its name under shaderpacks ("OFF" for none) and loads it. */
	public static void setShaderPack(String name) {
		currentShaderName = name;
		loadShaderPack();
	}

	/**
	 * Loads the selected pack (set by setShaderPack, else "shaderPack" in
	 * <gameDir>/optionsshaders.txt): its options, shaders.properties and aliases. Programs are
	 * dropped here and compiled on the next beginRender.
	 */
	public static void loadShaderPack() {
		if (shaderPack != null) {
			shaderPack.close();
			shaderPack = null;
		}
		shaderPackLoaded = false;
		shaderPackOptions = new ShaderOption[0];
		shaderPackProperties = new Properties();
		customUniforms = null;
		if (currentShaderName == null) {
			currentShaderName = readConfig();
		}
		shaderPack = getShaderPack(currentShaderName);
		shaderPackLoaded = shaderPack != null;
		if (shaderPackLoaded) {
			try {
				loadShaderPackResources();
			} catch (IOException error) {
				LOGGER.error("Shader pack {} could not be read: {}", currentShaderName, error.getMessage());
				shaderPack.close();
				shaderPack = null;
				shaderPackLoaded = false;
				shaderPackOptions = new ShaderOption[0];
				shaderPackProperties = new Properties();
				customUniforms = null;
			}
		}
		updateAliases();
		uninit();
	}

	private static String readConfig() {
		File file = new File(Minecraft.func_71410_x().field_71412_D, "optionsshaders.txt");
		var config = new Properties();
		if (file.isFile()) {
			try (var input = Files.newInputStream(file.toPath())) {
				config.load(input);
			} catch (IOException error) {
				LOGGER.warn("{} could not be read: {}", file, error.getMessage());
			}
		}
		return config.getProperty("shaderPack", "OFF").trim();
	}

	private static Path shaderPacksDir() {
		return Minecraft.func_71410_x().field_71412_D.toPath().resolve("shaderpacks").toAbsolutePath().normalize();
	}

	/** The pack of that name under shaderpacks, a folder or a .zip; null for "OFF" or a missing pack. */
	public static IShaderPack getShaderPack(String name) {
		if (name == null || name.isBlank() || name.equals("OFF")) {
			return null;
		}
		if (name.equals("(internal)")) {
			return new InternalPack();
		}
		Path dir = shaderPacksDir();
		Path file = dir.resolve(name).normalize();
		if (!file.startsWith(dir) || file.equals(dir)) {
			return null;
		}
		if (Files.isDirectory(file)) {
			return new FolderPack(name, file);
		}
		if (Files.isRegularFile(file) && name.toLowerCase().endsWith(".zip")) {
			try {
				return new ZipPack(name, new ZipFile(file.toFile()));
			} catch (IOException error) {
				LOGGER.error("Shader pack {} could not be opened: {}", name, error.getMessage());
			}
		}
		return null;
	}

	public static IShaderPack getShaderPack() {
		return shaderPack;
	}

	public static String getShaderPackName() {
		return shaderPack == null ? null : shaderPack.getName();
	}

	public static ShaderOption[] getShaderPackOptions() {
		return shaderPackOptions;
	}

	/** The line with a changed option's declaration rewritten to the option's value. */
	public static String applyOptions(String line, ShaderOption[] options) {
		if (options == null) {
			return line;
		}
		for (ShaderOption option : options) {
			if (option.isChanged() && option.matchesLine(line)) {
				return option.getSourceLine();
			}
		}
		return line;
	}

	private static void loadShaderPackResources() throws IOException {
		var paths = new ArrayList<String>();
		for (Program program : ProgramsAll) {
			if (program.getProgramStage() != ProgramStage.NONE) {
				for (String extension : new String[]{".vsh", ".gsh", ".fsh"}) {
					paths.add("/shaders/" + program.getName() + extension);
				}
			}
		}
		Map<String, ShaderOption> options = ShaderPackParser.parseShaderPackOptions(shaderPack, paths);
		// Option values the player chose are kept in shaderpacks/<pack>.txt.
		Path saved = shaderPacksDir().resolve(shaderPack.getName() + ".txt");
		if (Files.isRegularFile(saved)) {
			var values = new Properties();
			try (var input = Files.newInputStream(saved)) {
				values.load(input);
			}
			for (String name : values.stringPropertyNames()) {
				ShaderOption option = options.get(name);
				if (option != null) {
					option.setValue(values.getProperty(name).trim());
				}
			}
		}
		shaderPackOptions = options.values().toArray(new ShaderOption[0]);
		shaderPackProperties = loadProperties("/shaders/shaders.properties");
		customUniforms = parseCustomUniforms(shaderPackProperties);
	}

	/** A pack .properties file after macro processing with the option defines in front; empty when missing. */
	private static Properties loadProperties(String path) throws IOException {
		var properties = new Properties();
		InputStream stream = shaderPack == null ? null : shaderPack.getResourceAsStream(path);
		if (stream == null) {
			return properties;
		}
		var text = new StringBuilder();
		for (ShaderOption option : shaderPackOptions) {
			String line = option.getSourceLine();
			if (line.startsWith("#")) {
				text.append(line).append('\n');
			}
		}
		try (stream) {
			text.append(new String(stream.readAllBytes(), StandardCharsets.ISO_8859_1));
		}
		try (InputStream processed = MacroProcessor.process(new ByteArrayInputStream(text.toString().getBytes(StandardCharsets.ISO_8859_1)), path)) {
			properties.load(processed);
		}
		return properties;
	}

	/** Constant "uniform.<type>.<name>" values; expressions are not evaluated by this stand-in and are skipped. */
	private static CustomUniforms parseCustomUniforms(Properties properties) {
		var values = new LinkedHashMap<String, float[]>();
		Set<String> integers = new HashSet<>();
		for (String key : properties.stringPropertyNames()) {
			String[] parts = key.split("\\.");
			if (parts.length != 3 || !parts[0].equals("uniform")) {
				continue;
			}
			String text = properties.getProperty(key).trim();
			Matcher vector = VECTOR.matcher(text);
			String[] components = vector.matches() ? vector.group(1).split(",") : new String[]{text};
			float[] value = new float[components.length];
			try {
				for (int index = 0; index < components.length; index++) {
					String component = components[index].trim();
					value[index] = component.equals("true") ? 1 : component.equals("false") ? 0 : Float.parseFloat(component);
				}
			} catch (NumberFormatException error) {
				LOGGER.warn("Custom uniform {} is not a constant and is skipped", key);
				continue;
			}
			values.put(parts[2], value);
			if (parts[1].equals("int") || parts[1].equals("bool")) {
				integers.add(parts[2]);
			}
		}
		return values.isEmpty() ? null : new CustomUniforms(values, integers);
	}

	private static void updateAliases() {
		try {
			BlockAliases.update(shaderPackLoaded ? loadProperties("/shaders/block.properties") : null);
			ItemAliases.update(shaderPackLoaded ? loadProperties("/shaders/item.properties") : null);
			EntityAliases.update(shaderPackLoaded ? loadProperties("/shaders/entity.properties") : null);
		} catch (IOException error) {
			LOGGER.error("Shader pack aliases could not be read: {}", error.getMessage());
		}
	}

	/** Called after the game's resources reload: the alias files are read again. */
	public static void resourcesReloaded() {
		updateAliases();
	}

	public static boolean isOldLighting() {
		return Boolean.parseBoolean(shaderPackProperties.getProperty("oldLighting", "true").trim());
	}

	public static boolean isSeparateAo() {
		return Boolean.parseBoolean(shaderPackProperties.getProperty("separateAo", "false").trim());
	}

	public static boolean isRenderShadowTranslucent() {
		return Boolean.parseBoolean(shaderPackProperties.getProperty("shadowTranslucent", "true").trim());
	}

	// ---- program setup ----

	private static void init() {
		isShaderPackInitialized = true;
		shadowMapResolution = 1024;
		shadowMapHalfPlane = 128.0F;
		int[] viewport = new int[4];
		GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
		renderWidth = viewport[2];
		renderHeight = viewport[3];
		var world = Minecraft.func_71410_x().field_71441_e;
		int dimension = world == null ? 0 : world.field_73011_w.func_186058_p().func_186068_a();
		Arrays.fill(colorTextureFormats, GL11.GL_RGBA8);
		for (Program program : ProgramsAll) {
			program.reset();
			if (program.getProgramStage() != ProgramStage.NONE) {
				setupProgram(program, dimension);
			}
		}
		// A program the pack lacks takes its backup's, e.g. gbuffers_terrain_solid falls back to gbuffers_terrain.
		for (Program program : ProgramsAll) {
			Program backup = program;
			while (backup.getId() == 0 && backup.getProgramBackup() != backup) {
				backup = backup.getProgramBackup();
			}
			if (backup != program) {
				program.copyFrom(backup);
			}
		}
		shouldSkipDefaultShadow = ProgramShadow.getId() != 0;
		setupFrameBuffer();
		if (ProgramShadow.getId() != 0) {
			setupShadowFrameBuffer();
		}
		activeProgram = ProgramNone;
		activeProgramID = 0;
		activeDrawBuffers = null;
	}

	/** The file from the current world's folder ("world-1/", "world1/") when the pack has it there. */
	private static String programPath(String file, int dimension) {
		String world = "/shaders/world" + dimension + "/" + file;
		InputStream stream = shaderPack.getResourceAsStream(world);
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException ignored) {
			}
			return world;
		}
		return "/shaders/" + file;
	}

	private static void setupProgram(Program program, int dimension) {
		String name = program.getName();
		int vertex = createVertShader(program, programPath(name + ".vsh", dimension));
		int geometry = createGeomShader(program, programPath(name + ".gsh", dimension));
		int fragment = createFragShader(program, programPath(name + ".fsh", dimension));
		if (vertex == 0 || fragment == 0) {
			for (int shader : new int[]{vertex, geometry, fragment}) {
				if (shader != 0) {
					GL20.glDeleteShader(shader);
				}
			}
			return;
		}
		int id = GL20.glCreateProgram();
		for (int shader : new int[]{vertex, geometry, fragment}) {
			if (shader != 0) {
				GL20.glAttachShader(id, shader);
			}
		}
		GL20.glBindAttribLocation(id, 10, "mc_Entity");
		GL20.glBindAttribLocation(id, 11, "mc_midTexCoord");
		GL20.glBindAttribLocation(id, 12, "at_tangent");
		GL20.glLinkProgram(id);
		for (int shader : new int[]{vertex, geometry, fragment}) {
			if (shader != 0) {
				GL20.glDetachShader(id, shader);
				GL20.glDeleteShader(shader);
			}
		}
		if (GL20.glGetProgrami(id, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
			LOGGER.error("Program {} failed to link: {}", name, GL20.glGetProgramInfoLog(id));
			GL20.glDeleteProgram(id);
			return;
		}
		program.setId(id);
		String settings = program.drawBufSettings == null ? "0" : program.drawBufSettings;
		program.setDrawBuffers(drawBuffers(settings));
		if (program.getProgramStage() == ProgramStage.COMPOSITE && program != ProgramFinal) {
			// A composite writes the other bank of each target it draws, which is flipped after it.
			for (char target : settings.toCharArray()) {
				program.getToggleColorTextures()[target - '0'] = true;
			}
		}
		program.setBlendState(parseBlend(shaderPackProperties.getProperty("blend." + name)));
		program.setRenderScale(parseScale(shaderPackProperties.getProperty("scale." + name)));
	}

	private static GlBlendState parseBlend(String value) {
		if (value == null) {
			return null;
		}
		String[] factors = value.trim().split("\\s+");
		if (factors.length == 1 && factors[0].equalsIgnoreCase("off")) {
			return new GlBlendState(false, GL11.GL_ONE, GL11.GL_ZERO, GL11.GL_ONE, GL11.GL_ZERO);
		}
		if (factors.length != 4 || !BLEND_FACTORS.keySet().containsAll(List.of(factors))) {
			LOGGER.warn("Invalid blend setting: {}", value);
			return null;
		}
		return new GlBlendState(true, BLEND_FACTORS.get(factors[0]), BLEND_FACTORS.get(factors[1]),
				BLEND_FACTORS.get(factors[2]), BLEND_FACTORS.get(factors[3]));
	}

	private static RenderScale parseScale(String value) {
		if (value == null) {
			return null;
		}
		String[] parts = value.trim().split("\\s+");
		try {
			float scale = Float.parseFloat(parts[0]);
			float offsetX = parts.length > 1 ? Float.parseFloat(parts[1]) : 0.0F;
			float offsetY = parts.length > 2 ? Float.parseFloat(parts[2]) : 0.0F;
			return new RenderScale(scale, offsetX, offsetY);
		} catch (NumberFormatException error) {
			LOGGER.warn("Invalid scale setting: {}", value);
			return null;
		}
	}

	/**
	 * The source of a stage file with includes resolved and changed options applied, noting the
	 * settings it declares on the program; null when the pack has no such file.
	 */
	private static String loadSource(Program program, String path) {
		InputStream stream = shaderPack.getResourceAsStream(path);
		if (stream == null) {
			return null;
		}
		var source = new StringBuilder();
		try {
			String text;
			try (stream) {
				text = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
			}
			try (BufferedReader reader = ShaderPackParser.resolveIncludes(new BufferedReader(new StringReader(text)), path, shaderPack, 0, new ArrayList<>(), 0)) {
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					line = applyOptions(line, shaderPackOptions);
					readSetting(program, line);
					source.append(line).append('\n');
				}
			}
		} catch (IOException error) {
			LOGGER.error("{} could not be read: {}", path, error.getMessage());
			return null;
		}
		return source.toString();
	}

	/**
	 * Only these constants are read; OptiFine also reads others, such as sunPathRotation,
	 * shadowIntervalSize and the per-target clear settings, which this stub ignores.
	 */
	private static void readSetting(Program program, String line) {
		Matcher matcher = DRAWBUFFERS.matcher(line);
		if (matcher.matches()) {
			program.drawBufSettings = matcher.group(1);
			return;
		}
		matcher = SHADOW_RESOLUTION.matcher(line);
		if (matcher.matches()) {
			shadowMapResolution = Integer.parseInt(matcher.group(1));
			return;
		}
		matcher = SHADOW_DISTANCE.matcher(line);
		if (matcher.matches()) {
			shadowMapHalfPlane = Float.parseFloat(matcher.group(1));
			return;
		}
		matcher = INSTANCES.matcher(line);
		if (matcher.matches()) {
			program.setCountInstances(Math.max(1, Integer.parseInt(matcher.group(1))));
			return;
		}
		matcher = MIPMAP.matcher(line);
		if (matcher.matches()) {
			int target = colorTarget(matcher.group(1));
			if (target >= 0) {
				program.setCompositeMipmapSetting(program.getCompositeMipmapSetting() | 1 << target);
			}
			return;
		}
		matcher = FORMAT.matcher(line);
		if (matcher.matches()) {
			int target = colorTarget(matcher.group(1));
			Integer format = FORMATS.get(matcher.group(2));
			if (target >= 0 && format != null) {
				colorTextureFormats[target] = format;
			}
		}
	}

	/** The colour target named "colortexN" or by its old name ("gcolor", "gaux1", ...); -1 for others. */
	private static int colorTarget(String name) {
		if (name.matches("colortex[0-7]")) {
			return name.charAt(8) - '0';
		}
		return List.of(COLOR_NAMES).indexOf(name);
	}

	private static int createVertShader(Program program, String filename) {
		String source = loadSource(program, filename);
		if (source == null) {
			return 0;
		}
		int shader = ARBShaderObjects.glCreateShaderObjectARB(ARBVertexShader.GL_VERTEX_SHADER_ARB);
		ARBShaderObjects.glShaderSourceARB(shader, source);
		return compileShader(shader, filename);
	}

	private static int createGeomShader(Program program, String filename) {
		String source = loadSource(program, filename);
		if (source == null) {
			return 0;
		}
		int shader = ARBShaderObjects.glCreateShaderObjectARB(ARBGeometryShader4.GL_GEOMETRY_SHADER_ARB);
		ARBShaderObjects.glShaderSourceARB(shader, source);
		return compileShader(shader, filename);
	}

	private static int createFragShader(Program program, String filename) {
		String source = loadSource(program, filename);
		if (source == null) {
			return 0;
		}
		int shader = ARBShaderObjects.glCreateShaderObjectARB(ARBFragmentShader.GL_FRAGMENT_SHADER_ARB);
		ARBShaderObjects.glShaderSourceARB(shader, source);
		return compileShader(shader, filename);
	}

	/** Compiles the shader; a failed one is deleted and 0 returned. */
	private static int compileShader(int shader, String filename) {
		ARBShaderObjects.glCompileShaderARB(shader);
		if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
			LOGGER.error("{} failed to compile: {}", filename, GL20.glGetShaderInfoLog(shader));
			GL20.glDeleteShader(shader);
			return 0;
		}
		return shader;
	}

	private static void setupFrameBuffer() {
		dfb = GL45.glCreateFramebuffers();
		int levels = 32 - Integer.numberOfLeadingZeros(Math.max(Math.max(renderWidth, renderHeight), 1));
		for (int index = 0; index < COLOR_TARGETS * 2; index++) {
			int texture = GL45.glCreateTextures(GL11.GL_TEXTURE_2D);
			GL45.glTextureStorage2D(texture, levels, colorTextureFormats[index % COLOR_TARGETS], renderWidth, renderHeight);
			GL45.glTextureParameteri(texture, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
			GL45.glTextureParameteri(texture, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
			GL45.glTextureParameteri(texture, GL11.GL_TEXTURE_WRAP_S, GL13.GL_CLAMP_TO_BORDER);
			GL45.glTextureParameteri(texture, GL11.GL_TEXTURE_WRAP_T, GL13.GL_CLAMP_TO_BORDER);
			dfbColorTextures.put(index, texture);
		}
		for (int index = 0; index < 3; index++) {
			int texture = GL45.glCreateTextures(GL11.GL_TEXTURE_2D);
			GL45.glTextureStorage2D(texture, 1, GL14.GL_DEPTH_COMPONENT24, renderWidth, renderHeight);
			GL45.glTextureParameteri(texture, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
			GL45.glTextureParameteri(texture, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
			GL45.glTextureParameteri(texture, GL14.GL_TEXTURE_COMPARE_MODE, GL11.GL_NONE);
			dfbDepthTextures.put(index, texture);
		}
		dfbColorTexturesFlip.reset();
		attachTextures(true);
		GL45.glNamedFramebufferTexture(dfb, GL30.GL_DEPTH_ATTACHMENT, dfbDepthTextures.get(0), 0);
		GL45.glNamedFramebufferDrawBuffers(dfb, drawBuffersAll);
		int status = GL45.glCheckNamedFramebufferStatus(dfb, GL30.GL_FRAMEBUFFER);
		if (status != GL30.GL_FRAMEBUFFER_COMPLETE) {
			throw new IllegalStateException("Shaders framebuffer incomplete: " + status);
		}
	}

	/** The shadow framebuffer: shadowtex0 (depth, compared as plain depth) and shadowcolor0 (cleared to white), square at the pack's resolution. */
	private static void setupShadowFrameBuffer() {
		sfb = GL45.glCreateFramebuffers();
		sfbDepthTexture = GL45.glCreateTextures(GL11.GL_TEXTURE_2D);
		GL45.glTextureStorage2D(sfbDepthTexture, 1, GL14.GL_DEPTH_COMPONENT24, shadowMapResolution, shadowMapResolution);
		sfbDepthTexture1 = GL45.glCreateTextures(GL11.GL_TEXTURE_2D);
		GL45.glTextureStorage2D(sfbDepthTexture1, 1, GL14.GL_DEPTH_COMPONENT24, shadowMapResolution, shadowMapResolution);
		sfbColorTexture = GL45.glCreateTextures(GL11.GL_TEXTURE_2D);
		GL45.glTextureStorage2D(sfbColorTexture, 1, GL11.GL_RGBA8, shadowMapResolution, shadowMapResolution);
		for (int texture : new int[]{sfbDepthTexture, sfbDepthTexture1, sfbColorTexture}) {
			GL45.glTextureParameteri(texture, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
			GL45.glTextureParameteri(texture, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
		}
		GL45.glNamedFramebufferTexture(sfb, GL30.GL_DEPTH_ATTACHMENT, sfbDepthTexture, 0);
		GL45.glNamedFramebufferTexture(sfb, GL30.GL_COLOR_ATTACHMENT0, sfbColorTexture, 0);
		GL45.glNamedFramebufferDrawBuffer(sfb, GL30.GL_COLOR_ATTACHMENT0);
		int status = GL45.glCheckNamedFramebufferStatus(sfb, GL30.GL_FRAMEBUFFER);
		if (status != GL30.GL_FRAMEBUFFER_COMPLETE) {
			throw new IllegalStateException("Shadow framebuffer incomplete: " + status);
		}
	}

	private static void deleteShadowFrameBuffer() {
		if (sfb != 0) {
			GL30.glDeleteFramebuffers(sfb);
			GL11.glDeleteTextures(sfbDepthTexture);
			GL11.glDeleteTextures(sfbDepthTexture1);
			GL11.glDeleteTextures(sfbColorTexture);
			sfb = 0;
			sfbDepthTexture = 0;
			sfbDepthTexture1 = 0;
			sfbColorTexture = 0;
		}
		ClippingHelperShadow.getInstance().shadowClipPlaneCount = 0;
	}

	/**
	 * The shadow pass of a world frame (after beginRender, before the world pass), when the pack
	 * has a shadow program: the shadow casters drawn from the sun (taken at noon, straight above
	 * the camera) into the shadow framebuffer with the shadow program, the GL projection and
	 * modelview holding the shadow matrices, and the six planes of the shadow box (camera-relative,
	 * normals inwards) in ClippingHelperShadow. Opaque and cutout terrain, the entities of pass 0,
	 * the depth so far copied to shadowtex1, then translucent terrain when the pack casts
	 * translucent shadows.
	 */
	public static void renderShadowMap(EntityRenderer renderer, float partialTicks) {
		if (!isRenderingWorld || sfb == 0) {
			return;
		}
		Minecraft minecraft = renderer.field_78531_r;
		RenderGlobal renderGlobal = minecraft.field_71438_f;
		Entity view = minecraft.func_175606_aa();
		float half = shadowMapHalfPlane;
		Matrix4f projection = new Matrix4f().setOrtho(-half, half, -half, half, 0.05F, 256.0F);
		Matrix4f modelView = new Matrix4f().translate(0.0F, 0.0F, -100.0F).rotateX((float) Math.toRadians(90.0));
		projection.get(shadowProjection);
		modelView.get(shadowModelView);
		Matrix4f clip = new Matrix4f(projection).mul(modelView);
		ClippingHelperShadow clipping = ClippingHelperShadow.getInstance();
		Vector4f plane = new Vector4f();
		for (int index = 0; index < 6; index++) {
			clip.frustumPlane(index, plane);
			clipping.shadowClipPlanes[index][0] = plane.x;
			clipping.shadowClipPlanes[index][1] = plane.y;
			clipping.shadowClipPlanes[index][2] = plane.z;
			clipping.shadowClipPlanes[index][3] = plane.w;
		}
		clipping.shadowClipPlaneCount = 6;

		isShadowPass = true;
		isRenderingDfb = false;
		GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, sfb);
		GL11.glViewport(0, 0, shadowMapResolution, shadowMapResolution);
		GL45.glClearNamedFramebufferfv(sfb, GL11.GL_COLOR, 0, new float[]{1.0F, 1.0F, 1.0F, 1.0F});
		GL45.glClearNamedFramebufferfv(sfb, GL11.GL_DEPTH, 0, new float[]{1.0F});
		GL11.glMatrixMode(GL11.GL_PROJECTION);
		GL11.glPushMatrix();
		GL11.glLoadMatrixf(projection.get(new float[16]));
		GL11.glMatrixMode(GL11.GL_MODELVIEW);
		GL11.glPushMatrix();
		GL11.glLoadMatrixf(modelView.get(new float[16]));
		GlStateManager.func_179126_j();
		GlStateManager.func_179132_a(true);
		activeDrawBuffers = null;
		useProgram(ProgramShadow);
		try {
			renderGlobal.func_174977_a(BlockRenderLayer.SOLID, partialTicks, 0, view);
			renderGlobal.func_174977_a(BlockRenderLayer.CUTOUT_MIPPED, partialTicks, 0, view);
			renderGlobal.func_174977_a(BlockRenderLayer.CUTOUT, partialTicks, 0, view);
			MinecraftForgeClient.renderPass = 0;
			renderGlobal.func_180446_a(view, new ICamera() {
			}, partialTicks);
			MinecraftForgeClient.renderPass = -1;
			GL43.glCopyImageSubData(sfbDepthTexture, GL11.GL_TEXTURE_2D, 0, 0, 0, 0,
					sfbDepthTexture1, GL11.GL_TEXTURE_2D, 0, 0, 0, 0, shadowMapResolution, shadowMapResolution, 1);
			if (isRenderShadowTranslucent()) {
				useProgram(ProgramShadow);
				renderGlobal.func_174977_a(BlockRenderLayer.TRANSLUCENT, partialTicks, 1, view);
			}
		} finally {
			MinecraftForgeClient.renderPass = -1;
			isShadowPass = false;
			GL11.glMatrixMode(GL11.GL_PROJECTION);
			GL11.glPopMatrix();
			GL11.glMatrixMode(GL11.GL_MODELVIEW);
			GL11.glPopMatrix();
			GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, dfb);
			GL11.glViewport(0, 0, renderWidth, renderHeight);
			isRenderingDfb = true;
			activeDrawBuffers = null;
			useProgram(ProgramNone);
		}
	}

	private static void deleteFrameBuffer() {
		if (dfb != 0) {
			GL30.glDeleteFramebuffers(dfb);
			dfb = 0;
			for (int index = 0; index < dfbColorTextures.capacity(); index++) {
				GL11.glDeleteTextures(dfbColorTextures.get(index));
				dfbColorTextures.put(index, 0);
			}
			for (int index = 0; index < dfbDepthTextures.capacity(); index++) {
				GL11.glDeleteTextures(dfbDepthTextures.get(index));
				dfbDepthTextures.put(index, 0);
			}
		}
	}

	/** Attaches the bank each target is read from (gbuffers draw there) or written to (composites draw there). */
	private static void attachTextures(boolean read) {
		for (int target = 0; target < COLOR_TARGETS; target++) {
			int texture = read ? dfbColorTexturesFlip.getA(target) : dfbColorTexturesFlip.getB(target);
			GL45.glNamedFramebufferTexture(dfb, GL30.GL_COLOR_ATTACHMENT0 + target, texture, 0);
		}
	}

	/** Deletes the programs and framebuffer; the pack is set up again on the next beginRender. */
	public static void uninit() {
		if (!isShaderPackInitialized) {
			return;
		}
		isShaderPackInitialized = false;
		var deleted = new HashSet<Integer>();
		for (Program program : ProgramsAll) {
			// Programs that fell back to a backup share its id, so each id is deleted once.
			if (program.getId() != 0 && deleted.add(program.getId())) {
				GL20.glDeleteProgram(program.getId());
			}
			program.reset();
		}
		deleteFrameBuffer();
		deleteShadowFrameBuffer();
		GL20.glUseProgram(0);
		activeProgram = ProgramNone;
		activeProgramID = 0;
		activeDrawBuffers = null;
		savedBlend = null;
		shaderUniforms.reset();
		if (customUniforms != null) {
			customUniforms.reset();
		}
		renderWidth = 0;
		renderHeight = 0;
	}

	// ---- programs and draw buffers ----

	/** Makes the program current; in the shadow pass gbuffers programs are replaced by the shadow program. */
	public static void useProgram(Program program) {
		if (isShadowPass && program.getProgramStage() == ProgramStage.GBUFFERS) {
			program = ProgramShadow;
		}
		updateAlphaBlend(activeProgram, program);
		activeProgram = program;
		int id = program.getId();
		activeProgramID = id;
		GL20.glUseProgram(id);
		shaderUniforms.setProgram(id);
		if (customUniforms != null) {
			customUniforms.setProgram(id);
		}
		if (id == 0) {
			return;
		}
		if (isRenderingDfb) {
			setDrawBuffers(program.getDrawBuffers());
		}
		setProgramUniforms(program);
	}

	/**
	 * Only sampler units, view size, frameCounter and instanceId are set here; OptiFine also sets
	 * the camera, matrix, time and sun uniforms, which stay unset in this stub.
	 */
	private static void setProgramUniforms(Program program) {
		if (program.getProgramStage() == ProgramStage.COMPOSITE) {
			for (int target = 0; target < COLOR_TARGETS; target++) {
				shaderUniforms.setInt("colortex" + target, colorTextureImageUnit[target]);
				shaderUniforms.setInt(COLOR_NAMES[target], colorTextureImageUnit[target]);
			}
			for (int index = 0; index < depthTextureImageUnit.length; index++) {
				shaderUniforms.setInt("depthtex" + index, depthTextureImageUnit[index]);
			}
			shaderUniforms.setInt("gdepthtex", depthTextureImageUnit[0]);
			for (String name : new String[]{"shadow", "shadowtex0", "watershadow"}) {
				shaderUniforms.setInt(name, SHADOW_TEXTURE_UNIT);
			}
			shaderUniforms.setInt("shadowtex1", SHADOW_TEXTURE1_UNIT);
			shaderUniforms.setInt("shadowcolor", SHADOW_COLOR_UNIT);
			shaderUniforms.setInt("shadowcolor0", SHADOW_COLOR_UNIT);
		} else {
			shaderUniforms.setInt("texture", 0);
			shaderUniforms.setInt("tex", 0);
			shaderUniforms.setInt("gtexture", 0);
			shaderUniforms.setInt("lightmap", 1);
			shaderUniforms.setInt("normals", 2);
			shaderUniforms.setInt("specular", 3);
		}
		shaderUniforms.setFloat("viewWidth", renderWidth);
		shaderUniforms.setFloat("viewHeight", renderHeight);
		shaderUniforms.setInt("frameCounter", frameCounter);
		shaderUniforms.setInt("instanceId", 0);
	}

	/** Sets the draw buffers of the bound framebuffer; null draws to none. */
	public static void setDrawBuffers(IntBuffer drawBuffers) {
		if (drawBuffers == null) {
			drawBuffers = drawBuffersNone;
		}
		if (activeDrawBuffers != drawBuffers) {
			activeDrawBuffers = drawBuffers;
			GL20.glDrawBuffers(drawBuffers);
		}
	}

	/** Applies the next program's blend setting, or restores the state the last program's setting replaced. */
	private static void updateAlphaBlend(Program lastProgram, Program nextProgram) {
		GlBlendState last = lastProgram == null ? null : lastProgram.getBlendState();
		GlBlendState next = nextProgram.getBlendState();
		if (next != null) {
			if (last == null) {
				savedBlend = new GlBlendState(GL11.glIsEnabled(GL11.GL_BLEND),
						GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB), GL11.glGetInteger(GL14.GL_BLEND_DST_RGB),
						GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA), GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA));
			}
			applyBlend(next);
		} else if (last != null && savedBlend != null) {
			applyBlend(savedBlend);
			savedBlend = null;
		}
	}

	private static void applyBlend(GlBlendState state) {
		if (state.enabled) {
			GlStateManager.func_179147_l();
		} else {
			GlStateManager.func_179084_k();
		}
		GlStateManager.func_179120_a(state.srcFactor, state.dstFactor, state.srcFactorAlpha, state.dstFactorAlpha);
	}

	// ---- frame ----

	/** Starts a world frame: sets the pack up if needed, resizes to the viewport and clears the targets. */
	public static void beginRender() {
		if (!shaderPackLoaded) {
			return;
		}
		if (!isShaderPackInitialized) {
			init();
		} else {
			int[] viewport = new int[4];
			GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
			if (viewport[2] != renderWidth || viewport[3] != renderHeight) {
				deleteFrameBuffer();
				renderWidth = viewport[2];
				renderHeight = viewport[3];
				setupFrameBuffer();
			}
		}
		frameCounter++;
		isRenderingWorld = true;
		dfbColorTexturesFlip.reset();
		attachTextures(true);
		// Every target clears to transparent black; OptiFine clears gdepth to white by default and
		// honours the pack's colortexNClear and colortexNClearColor constants.
		float[] zero = {0.0F, 0.0F, 0.0F, 0.0F};
		for (int target = 0; target < COLOR_TARGETS; target++) {
			GL45.glClearNamedFramebufferfv(dfb, GL11.GL_COLOR, target, zero);
		}
		float[] far = {1.0F};
		for (int index = 0; index < 3; index++) {
			GL44.glClearTexImage(dfbDepthTextures.get(index), 0, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, far);
		}
		GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, dfb);
		GL11.glViewport(0, 0, renderWidth, renderHeight);
		isRenderingDfb = true;
		activeDrawBuffers = null;
		useProgram(ProgramNone);
	}

	/** Before translucent terrain: depthtex1 keeps the depth of the opaque world. */
	public static void preWater() {
		if (isRenderingWorld) {
			copyDepth(1);
		}
	}

	/** beginWater: the translucent terrain layer is drawn with the pack's water program. */
	public static void beginWater() {
		if (isRenderingWorld) {
			useProgram(ProgramWater);
		}
	}

	/** endWater: the draws after the translucent terrain layer use no program again. */
	public static void endWater() {
		if (isRenderingWorld) {
			useProgram(ProgramNone);
		}
	}

	private static void copyDepth(int target) {
		GL43.glCopyImageSubData(dfbDepthTextures.get(0), GL11.GL_TEXTURE_2D, 0, 0, 0, 0,
				dfbDepthTextures.get(target), GL11.GL_TEXTURE_2D, 0, 0, 0, 0, renderWidth, renderHeight, 1);
	}

	/** Runs the composite programs, then the final program to the default framebuffer. */
	public static void renderCompositeFinal() {
		if (!isRenderingWorld || isShadowPass) {
			return;
		}
		copyDepth(2);
		renderComposites(ProgramsComposite, true);
		renderFinal();
	}

	public static void endRender() {
		if (!isRenderingWorld) {
			return;
		}
		isRenderingWorld = false;
		isRenderingDfb = false;
		useProgram(ProgramNone);
	}

	/**
	 * Draws each linked program full-screen into the targets' write banks, flipping the targets it
	 * drew so the next program reads them. renderAll marks the last composite pass of the frame;
	 * otherwise the read banks are attached again for the gbuffers draws that follow.
	 */
	private static void renderComposites(Program[] programs, boolean renderAll) {
		if (isShadowPass) {
			return;
		}
		GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, dfb);
		isRenderingDfb = true;
		GL11.glViewport(0, 0, renderWidth, renderHeight);
		pushCompositeState();
		bindCompositeTextures();
		for (Program program : programs) {
			if (program.getId() == 0) {
				continue;
			}
			attachTextures(false);
			useProgram(program);
			if (program.getCompositeMipmapSetting() != 0) {
				genCompositeMipmap();
			}
			preDrawComposite();
			drawComposite();
			postDrawComposite();
			boolean[] toggles = program.getToggleColorTextures();
			for (int target = 0; target < toggles.length; target++) {
				if (toggles[target]) {
					dfbColorTexturesFlip.flip(target);
					bindTexture(colorTextureImageUnit[target], dfbColorTexturesFlip.getA(target));
				}
			}
		}
		GlStateManager.func_179138_g(GL13.GL_TEXTURE0);
		if (!renderAll) {
			attachTextures(true);
			popCompositeState();
		}
	}

	/** Draws the final program (or copies colortex0 when the pack has none) to the default framebuffer. */
	private static void renderFinal() {
		isRenderingDfb = false;
		attachTextures(true);
		GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
		GL11.glViewport(0, 0, renderWidth, renderHeight);
		bindCompositeTextures();
		if (ProgramFinal.getId() != 0) {
			useProgram(ProgramFinal);
			drawComposite();
		} else {
			GL45.glNamedFramebufferReadBuffer(dfb, GL30.GL_COLOR_ATTACHMENT0);
			GL45.glBlitNamedFramebuffer(dfb, 0, 0, 0, renderWidth, renderHeight, 0, 0, renderWidth, renderHeight,
					GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
		}
		useProgram(ProgramNone);
		GlStateManager.func_179138_g(GL13.GL_TEXTURE0);
		popCompositeState();
	}

	/** Full-screen quads in [0, 1]: identity modelview, orthographic projection, no depth, alpha test or blending. */
	private static void pushCompositeState() {
		GL11.glMatrixMode(GL11.GL_PROJECTION);
		GL11.glPushMatrix();
		GL11.glLoadIdentity();
		GL11.glOrtho(0.0, 1.0, 0.0, 1.0, 0.0, 1.0);
		GL11.glMatrixMode(GL11.GL_MODELVIEW);
		GL11.glPushMatrix();
		GL11.glLoadIdentity();
		GlStateManager.func_179097_i();
		GlStateManager.func_179132_a(false);
		GlStateManager.func_179118_c();
		GlStateManager.func_179084_k();
	}

	private static void popCompositeState() {
		GL11.glMatrixMode(GL11.GL_PROJECTION);
		GL11.glPopMatrix();
		GL11.glMatrixMode(GL11.GL_MODELVIEW);
		GL11.glPopMatrix();
		GlStateManager.func_179126_j();
		GlStateManager.func_179132_a(true);
		GlStateManager.func_179141_d();
	}

	private static void bindCompositeTextures() {
		for (int target = 0; target < COLOR_TARGETS; target++) {
			bindTexture(colorTextureImageUnit[target], dfbColorTexturesFlip.getA(target));
		}
		for (int index = 0; index < depthTextureImageUnit.length; index++) {
			bindTexture(depthTextureImageUnit[index], dfbDepthTextures.get(index));
		}
		if (sfb != 0) {
			bindTexture(SHADOW_TEXTURE_UNIT, sfbDepthTexture);
			bindTexture(SHADOW_TEXTURE1_UNIT, sfbDepthTexture1);
			bindTexture(SHADOW_COLOR_UNIT, sfbColorTexture);
		}
		GlStateManager.func_179138_g(GL13.GL_TEXTURE0);
	}

	private static void bindTexture(int unit, int texture) {
		GlStateManager.func_179138_g(GL13.GL_TEXTURE0 + unit);
		GlStateManager.func_179144_i(texture);
	}

	/** Builds the mipmaps of the targets the active program samples with mipmaps. */
	public static void genCompositeMipmap() {
		int setting = activeProgram.getCompositeMipmapSetting();
		for (int target = 0; target < COLOR_TARGETS; target++) {
			if ((setting & 1 << target) != 0) {
				int texture = dfbColorTexturesFlip.getA(target);
				GL45.glGenerateTextureMipmap(texture);
				GL45.glTextureParameteri(texture, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR_MIPMAP_LINEAR);
			}
		}
	}

	/** Limits the viewport to the active program's render scale. */
	public static void preDrawComposite() {
		RenderScale scale = activeProgram.getRenderScale();
		if (scale != null) {
			GL11.glViewport((int) (renderWidth * scale.getOffsetX()), (int) (renderHeight * scale.getOffsetY()),
					(int) (renderWidth * scale.getScale()), (int) (renderHeight * scale.getScale()));
		}
	}

	public static void postDrawComposite() {
		if (activeProgram.getRenderScale() != null) {
			GL11.glViewport(0, 0, renderWidth, renderHeight);
		}
	}

	/** One full-screen quad per instance of the active program, with instanceId set for each. */
	public static void drawComposite() {
		GL11.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
		drawCompositeQuad();
		int instances = activeProgram.getCountInstances();
		for (int instance = 1; instance < instances; instance++) {
			shaderUniforms.setInt("instanceId", instance);
			drawCompositeQuad();
		}
		if (instances > 1) {
			shaderUniforms.setInt("instanceId", 0);
		}
	}

	private static void drawCompositeQuad() {
		GL11.glBegin(GL11.GL_QUADS);
		GL11.glTexCoord2f(0.0F, 0.0F);
		GL11.glVertex3f(0.0F, 0.0F, 0.0F);
		GL11.glTexCoord2f(1.0F, 0.0F);
		GL11.glVertex3f(1.0F, 0.0F, 0.0F);
		GL11.glTexCoord2f(1.0F, 1.0F);
		GL11.glVertex3f(1.0F, 1.0F, 0.0F);
		GL11.glTexCoord2f(0.0F, 1.0F);
		GL11.glVertex3f(0.0F, 1.0F, 0.0F);
		GL11.glEnd();
	}

	// ---- packs ----

	private static String strip(String path) {
		return path.startsWith("/") ? path.substring(1) : path;
	}

	/** A pack folder under shaderpacks. */
	private record FolderPack(String name, Path root) implements IShaderPack {
		@Override
		public String getName() {
			return name;
		}

		@Override
		public InputStream getResourceAsStream(String path) {
			Path file = root.resolve(strip(path)).normalize();
			if (!file.startsWith(root) || !Files.isRegularFile(file)) {
				return null;
			}
			try {
				return Files.newInputStream(file);
			} catch (IOException error) {
				return null;
			}
		}

		@Override
		public boolean hasDirectory(String path) {
			Path dir = root.resolve(strip(path)).normalize();
			return dir.startsWith(root) && Files.isDirectory(dir);
		}

		@Override
		public void close() {
		}
	}

	/** A pack .zip under shaderpacks, with its shaders folder at the zip's root. */
	private record ZipPack(String name, ZipFile zip) implements IShaderPack {
		@Override
		public String getName() {
			return name;
		}

		@Override
		public InputStream getResourceAsStream(String path) {
			ZipEntry entry = zip.getEntry(strip(path));
			if (entry == null || entry.isDirectory()) {
				return null;
			}
			try {
				return zip.getInputStream(entry);
			} catch (IOException error) {
				return null;
			}
		}

		@Override
		public boolean hasDirectory(String path) {
			String prefix = strip(path).endsWith("/") ? strip(path) : strip(path) + "/";
			return zip.stream().anyMatch(entry -> entry.getName().startsWith(prefix));
		}

		@Override
		public void close() {
			try {
				zip.close();
			} catch (IOException error) {
				LOGGER.warn("Shader pack {} could not be closed: {}", name, error.getMessage());
			}
		}
	}

	/** The built-in pack; this stand-in ships no built-in sources, so it renders without programs. */
	private static final class InternalPack implements IShaderPack {
		@Override
		public String getName() {
			return "(internal)";
		}

		@Override
		public InputStream getResourceAsStream(String path) {
			return null;
		}

		@Override
		public boolean hasDirectory(String path) {
			return false;
		}

		@Override
		public void close() {
		}
	}
}
