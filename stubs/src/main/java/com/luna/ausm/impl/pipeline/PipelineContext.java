// Stand-in for ausm's pipeline context: the loaded pack's programs, buffers and settings, and the per-frame pass state the world renderer drives.
package com.luna.ausm.impl.pipeline;

import com.luna.ausm.api.pipeline.fbo.Attachment;
import com.luna.ausm.api.pipeline.pack.ShaderOption;
import com.luna.ausm.api.pipeline.pack.ShaderProgramDirectives;
import com.luna.ausm.api.pipeline.shader.ProgramArrayId;
import com.luna.ausm.api.pipeline.shader.RenderPass;
import com.luna.ausm.api.pipeline.shader.ShaderProgramSource;
import com.luna.ausm.api.pipeline.shader.WorldRenderingPhase;
import com.luna.ausm.impl.pipeline.fbo.DeferredFramebuffer;
import com.luna.ausm.impl.pipeline.fbo.PingPongManager;
import com.luna.ausm.impl.pipeline.fbo.ShadowFramebuffer;
import com.luna.ausm.impl.pipeline.pack.ShaderDimensionContext;
import com.luna.ausm.impl.pipeline.pack.ShaderPack;
import com.luna.ausm.impl.pipeline.pack.ShaderPackDirectives;
import com.luna.ausm.impl.pipeline.pack.ShaderPackLayout;
import com.luna.ausm.impl.pipeline.pack.ShaderProperties;
import com.luna.ausm.impl.pipeline.pack.ShaderPropertiesAccessors;
import com.luna.ausm.impl.pipeline.resource.ShaderImageSet;
import com.luna.ausm.impl.pipeline.resource.ShaderStorageBufferSet;
import com.luna.ausm.impl.pipeline.shader.ComputeProgram;
import com.luna.ausm.impl.pipeline.shader.FullscreenArrayProgram;
import com.luna.ausm.impl.pipeline.shader.FullscreenProgramArray;
import com.luna.ausm.impl.pipeline.shader.PipelineProgram;
import com.luna.ausm.impl.pipeline.shader.ShaderCompiler;
import com.luna.ausm.impl.pipeline.shader.ShaderProgram;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL40;
import org.lwjgl.opengl.GL42;
import org.lwjgl.opengl.GL45;

public final class PipelineContext {
	private static final PipelineContext INSTANCE = new PipelineContext();
	/** Fixed passes per program array (composite .. composite15); higher stages are array programs. */
	private static final int FIXED_STAGES = 16;
	private static final int MAX_STAGES = 100;
	private static final Pattern COLOR_FORMAT = Pattern.compile("const\\s+int\\s+colortex(\\d+)Format\\s*=\\s*(\\w+)\\s*;");
	private static final Map<String, Integer> BLEND_FACTORS = Map.ofEntries(
			Map.entry("ZERO", GL11.GL_ZERO), Map.entry("ONE", GL11.GL_ONE),
			Map.entry("SRC_COLOR", GL11.GL_SRC_COLOR), Map.entry("ONE_MINUS_SRC_COLOR", GL11.GL_ONE_MINUS_SRC_COLOR),
			Map.entry("DST_COLOR", GL11.GL_DST_COLOR), Map.entry("ONE_MINUS_DST_COLOR", GL11.GL_ONE_MINUS_DST_COLOR),
			Map.entry("SRC_ALPHA", GL11.GL_SRC_ALPHA), Map.entry("ONE_MINUS_SRC_ALPHA", GL11.GL_ONE_MINUS_SRC_ALPHA),
			Map.entry("DST_ALPHA", GL11.GL_DST_ALPHA), Map.entry("ONE_MINUS_DST_ALPHA", GL11.GL_ONE_MINUS_DST_ALPHA),
			Map.entry("SRC_ALPHA_SATURATE", GL11.GL_SRC_ALPHA_SATURATE));
	/** Sampler uniform names (with their aliases) to texture units. */
	private static final int UNIT_DEPTHTEX0 = 4;
	private static final int UNIT_SHADOWTEX0 = 7;
	private static final int UNIT_COLORTEX0 = 16;
	private static final int UNIT_IMAGE_SAMPLERS = 32;
	private static final String[][] COLOR_ALIASES = {{"gcolor"}, {"gdepth"}, {"gnormal"}, {"composite"}, {"gaux1"}, {"gaux2"}, {"gaux3"}, {"gaux4"}};

	// The loaded pack.
	public ShaderPack shaderPack;
	public String activePackName;
	public Map<String, ShaderOption> shaderOptions = Map.of();
	public ShaderProperties shaderProperties;
	/** Every pass, with or without a program of its own. */
	public final Map<RenderPass, PipelineProgram> programs = new EnumMap<>(RenderPass.class);
	public final Map<ProgramArrayId, FullscreenProgramArray> fullscreenProgramArrays = new EnumMap<>(ProgramArrayId.class);
	public final Map<ProgramArrayId, List<FullscreenArrayProgram>> fullscreenArrayPrograms = new EnumMap<>(ProgramArrayId.class);
	public final Map<ProgramArrayId, List<ComputeProgram>> computeProgramArrays = new EnumMap<>(ProgramArrayId.class);
	public PingPongManager pingPongManager;
	/** Null when the pack has no shadow program. */
	public ShadowFramebuffer shadowFramebuffer;
	public ShaderStorageBufferSet shaderStorageBuffers;
	public ShaderImageSet shaderImages;
	public final PipelineShadowRendering shadowRendering = new PipelineShadowRendering(this);
	public final PipelineShadowEntityCulling shadowEntityCulling = new PipelineShadowEntityCulling();
	public int screenWidth;
	public int screenHeight;
	private int fullscreenQuad;

	// Frame state.
	public long pipelineFrameId;
	public RenderPass currentPass;
	public WorldRenderingPhase currentPhase = WorldRenderingPhase.NONE;
	public boolean shadowPassActive;
	/** Set while the host re-draws translucents to attenuate bloom; this stand-in never runs that pass. */
	public boolean bloomTranslucentAttenuationPass;
	public final float[] shadowModelView = new float[16];
	public final float[] shadowProjection = new float[16];

	// Per-draw values the world renderer sets before binding a program's resources.
	public int currentEntityId;
	public int dynamicBlockEntityId = -1;
	public int currentRenderedItemId = -1;
	public float[] currentEntityColor = new float[4];
	public ResourceLocation currentEntityKey;
	public float currentAlphaTestReference = 0.1f;

	private PipelineContext() {
	}

	public static PipelineContext getInstance() {
		return INSTANCE;
	}

	public boolean isActive() {
		return shaderProperties != null;
	}

	/**
	 * Loads {@code <gameDir>/shaderpacks/<name>} on the current GL context: loads the properties with the values
	 * saved in {@code <name>.txt} (the loader scans the options and their defaults), compiles every program and
	 * makes the framebuffers at the current viewport size.
	 */
	public void load(String name) throws IOException {
		unload();
		ShaderPack pack = ShaderPack.open(name);
		shaderPack = pack;
		activePackName = name;
		Map<String, String> values = new HashMap<>();
		Path saved = Minecraft.func_71410_x().field_71412_D.toPath().resolve("shaderpacks").resolve(name + ".txt");
		if (Files.isRegularFile(saved)) {
			Properties user = new Properties();
			try (Reader reader = Files.newBufferedReader(saved)) {
				user.load(reader);
			}
			user.stringPropertyNames().forEach(option -> values.put(option, user.getProperty(option).trim()));
		}
		ShaderProperties properties = ShaderPropertiesAccessors.load(pack, values);
		shaderProperties = properties;
		shaderOptions = properties.shaderOptions;
		ShaderPackLayout layout = ShaderPackLayout.detect(pack);
		int dimension = ShaderDimensionContext.currentDimensionId();
		ShaderPackDirectives directives = properties.packDirectives();

		for (RenderPass pass : RenderPass.values()) {
			programs.put(pass, new PipelineProgram(pass, compile(pack, layout, dimension, pass, pass.programName(), false)));
		}
		for (ProgramArrayId array : ProgramArrayId.values()) {
			List<RenderPass> fixed = new ArrayList<>();
			for (int index = 0; index < FIXED_STAGES; index++) {
				fixed.add(RenderPass.values()[array.first.ordinal() + index]);
			}
			fullscreenProgramArrays.put(array, new FullscreenProgramArray(array, List.copyOf(fixed)));
			List<FullscreenArrayProgram> extras = new ArrayList<>();
			List<ComputeProgram> computes = new ArrayList<>();
			for (int index = 0; index < MAX_STAGES; index++) {
				String stage = array.first.programName() + (index == 0 ? "" : Integer.toString(index));
				if (index >= FIXED_STAGES) {
					ShaderProgram program = compile(pack, layout, dimension, array.first, stage, false);
					if (program != null) {
						extras.add(new FullscreenArrayProgram(stage, index, program));
					}
				}
				for (char suffix = '`'; suffix <= 'z'; suffix++) {
					// composite5.csh, then composite5_a.csh .. composite5_z.csh (at every index, e.g. deferred98.csh)
					String computeName = suffix == '`' ? stage : stage + "_" + suffix;
					ShaderProgram program = compile(pack, layout, dimension, array.first, computeName, true);
					if (program != null) {
						String[] indirect = properties.properties.getProperty("indirect." + computeName, "").trim().split("\\s+");
						boolean hasIndirect = !indirect[0].isEmpty();
						computes.add(new ComputeProgram(program, index, hasIndirect ? Integer.parseInt(indirect[0]) : -1,
								hasIndirect && indirect.length > 1 ? Long.parseLong(indirect[1]) : 0L));
					}
				}
			}
			fullscreenArrayPrograms.put(array, List.copyOf(extras));
			computeProgramArrays.put(array, List.copyOf(computes));
		}

		int[] viewport = new int[4];
		GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
		screenWidth = Math.max(1, viewport[2]);
		screenHeight = Math.max(1, viewport[3]);
		pingPongManager = new PingPongManager(new DeferredFramebuffer(screenWidth, screenHeight, colorFormats()));
		shadowFramebuffer = programs.get(RenderPass.SHADOW).hasOwnProgram() ? new ShadowFramebuffer(directives.shadowMapResolution) : null;
		shaderStorageBuffers = new ShaderStorageBufferSet(properties.properties);
		shaderImages = new ShaderImageSet(properties.properties, screenWidth, screenHeight);
		fullscreenQuad = GL45.glCreateBuffers();
		GL45.glNamedBufferStorage(fullscreenQuad, new float[]{0, 0, 0, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 1, 1, 0, 1, 1}, 0);
	}

	private ShaderProgram compile(ShaderPack pack, ShaderPackLayout layout, int dimension, RenderPass pass, String name, boolean compute) {
		LinkedHashSet<String> candidates = new LinkedHashSet<>(layout.dimensionSourceBaseAliases(dimension, name));
		candidates.add(layout.rootPath(name));
		return ShaderCompiler.compileSource(pack, shaderProperties, new ShaderProgramSource(List.copyOf(candidates), compute),
				pass, name, shaderProperties.packDirectives());
	}

	/** Every buffer some program draws to (colortex0 always), with the format its sources declare (RGBA8 by default). */
	private Map<Attachment, Integer> colorFormats() {
		Map<Attachment, Integer> formats = new EnumMap<>(Attachment.class);
		formats.put(Attachment.COLORTEX0, GL11.GL_RGBA8);
		List<ShaderProgram> all = new ArrayList<>();
		programs.values().stream().filter(PipelineProgram::hasOwnProgram).forEach(slot -> all.add(slot.shaderProgram()));
		fullscreenArrayPrograms.values().forEach(list -> list.forEach(program -> all.add(program.shaderProgram())));
		for (ShaderProgram program : all) {
			if (program.directives != null) {
				program.directives.drawBuffers.forEach(attachment -> formats.putIfAbsent(attachment, GL11.GL_RGBA8));
			}
		}
		for (ShaderProgram program : all) {
			for (String source : program.sources.values()) {
				Matcher matcher = COLOR_FORMAT.matcher(source);
				while (matcher.find()) {
					// A format for a buffer no program draws (or one past the attachments) is ignored.
					int index = Integer.parseInt(matcher.group(1));
					Attachment attachment = index < Attachment.values().length ? Attachment.fromColorIndex(index) : null;
					if (attachment != null && formats.containsKey(attachment)) {
						formats.put(attachment, ShaderImageSet.internalFormat(matcher.group(2)));
					}
				}
			}
		}
		return formats;
	}

	/** Deletes everything {@link #load} made; no pack is active afterwards. */
	public void unload() throws IOException {
		for (PipelineProgram slot : programs.values()) {
			if (slot.hasOwnProgram()) {
				slot.shaderProgram().delete();
			}
		}
		fullscreenArrayPrograms.values().forEach(list -> list.forEach(program -> program.shaderProgram().delete()));
		computeProgramArrays.values().forEach(list -> list.forEach(program -> program.program().delete()));
		programs.clear();
		fullscreenProgramArrays.clear();
		fullscreenArrayPrograms.clear();
		computeProgramArrays.clear();
		if (pingPongManager != null) {
			pingPongManager.getReadBuffer().close();
			pingPongManager = null;
		}
		if (shadowFramebuffer != null) {
			shadowFramebuffer.close();
			shadowFramebuffer = null;
		}
		if (shaderStorageBuffers != null) {
			shaderStorageBuffers.close();
			shaderStorageBuffers = null;
		}
		if (shaderImages != null) {
			shaderImages.close();
			shaderImages = null;
		}
		if (fullscreenQuad != 0) {
			GL15.glDeleteBuffers(fullscreenQuad);
			fullscreenQuad = 0;
		}
		shaderProperties = null;
		shaderOptions = Map.of();
		activePackName = null;
		if (shaderPack != null) {
			shaderPack.close();
			shaderPack = null;
		}
	}

	// Settings read by the world renderer.

	/** With a shadow map the entities cast real shadows, so the vanilla blob shadows are off. */
	public boolean shouldDisableVanillaEntityShadows() {
		return shadowFramebuffer != null;
	}

	public boolean isShadowPassActive() {
		return shadowPassActive;
	}

	public boolean isBloomTranslucentAttenuationPass() {
		return bloomTranslucentAttenuationPass;
	}

	/** How far from the camera shadow casters are drawn. */
	public double shadowRenderCullDistance() {
		ShaderPackDirectives directives = shaderProperties.packDirectives();
		return directives.shadowDistanceRenderMul < 0 ? directives.shadowDistance
				: directives.shadowDistance * directives.shadowDistanceRenderMul;
	}

	// World passes.

	/** The slot that draws for {@code pass}: its own program or the nearest fallback's. */
	public PipelineProgram effectivePipelineProgram(RenderPass pass) {
		return programs.get(pass).effective(programs);
	}

	public void setPhase(WorldRenderingPhase phase) {
		currentPhase = phase;
	}

	public void beginPass(RenderPass pass, WorldRenderingPhase phase) {
		setPhase(phase);
		bindPass(pass);
	}

	/**
	 * Binds the pass's effective program with its framebuffer (the shadow one for shadow passes), draw
	 * buffers, blend overrides and resources; false when the pass has no program to draw with.
	 */
	public boolean bindPass(RenderPass pass) {
		PipelineProgram slot = effectivePipelineProgram(pass);
		if (!slot.hasOwnProgram() || pass.isShadow() && shadowFramebuffer == null) {
			return false;
		}
		currentPass = pass;
		List<Attachment> drawBuffers = slot.drawBuffers();
		if (pass.isShadow()) {
			configureShadowDrawBuffers(slot, drawBuffers);
		} else {
			configureGbufferDrawBuffers(slot, drawBuffers);
		}
		slot.shaderProgram().bind();
		applyBlendMode(pass, drawBuffers);
		bindProgramResources(pass, slot.shaderProgram());
		return true;
	}

	public void endPass() {
		GL30.glUseProgram(0);
		GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
		GL11.glViewport(0, 0, screenWidth, screenHeight);
		currentPass = null;
		currentPhase = WorldRenderingPhase.NONE;
	}

	public void configureShadowDrawBuffers(PipelineProgram program, List<Attachment> attachments) {
		shadowFramebuffer.bind(attachments);
	}

	public void configureGbufferDrawBuffers(PipelineProgram program, List<Attachment> attachments) {
		pingPongManager.getReadBuffer().bindForGbuffers(attachments);
	}

	/**
	 * Applies {@code blend.<program>[.colortexN]=<src> <dst> <srcA> <dstA>|off} per draw-buffer slot, for the
	 * program that draws the pass; slots without a setting keep the current blend state.
	 */
	public void applyBlendMode(RenderPass pass, List<Attachment> attachments) {
		String program = effectivePipelineProgram(pass).pass().programName();
		Properties properties = shaderProperties.properties;
		for (int slot = 0; slot < attachments.size(); slot++) {
			String mode = properties.getProperty("blend." + program + ".colortex" + attachments.get(slot).getIndex(),
					properties.getProperty("blend." + program));
			if (mode == null) {
				continue;
			}
			String[] factors = mode.trim().split("\\s+");
			if (factors[0].equalsIgnoreCase("off")) {
				GL30.glDisablei(GL11.GL_BLEND, slot);
			} else if (factors.length == 4) {
				GL30.glEnablei(GL11.GL_BLEND, slot);
				GL40.glBlendFuncSeparatei(slot, BLEND_FACTORS.get(factors[0]), BLEND_FACTORS.get(factors[1]),
						BLEND_FACTORS.get(factors[2]), BLEND_FACTORS.get(factors[3]));
			}
		}
	}

	/**
	 * Binds what the pack's programs sample (shadow maps always; colortex buffers, scene depth and custom image
	 * samplers outside world passes), the storage buffers and images, and sets the host uniforms.
	 */
	public void bindProgramResources(RenderPass pass, ShaderProgram program) {
		int id = program.getId();
		sampler(program, "texture", 0);
		sampler(program, "gtexture", 0);
		sampler(program, "tex", 0);
		sampler(program, "lightmap", 1);
		sampler(program, "normals", 2);
		sampler(program, "specular", 3);
		if (shadowFramebuffer != null) {
			bindSampler(program, UNIT_SHADOWTEX0, shadowFramebuffer.getDepthTexture(), "shadowtex0", "shadow", "watershadow");
			bindSampler(program, UNIT_SHADOWTEX0 + 1, shadowFramebuffer.getDepthSnapshotTexture(), "shadowtex1");
			bindSampler(program, UNIT_SHADOWTEX0 + 2, shadowFramebuffer.getColorTexture(0), "shadowcolor0", "shadowcolor");
			bindSampler(program, UNIT_SHADOWTEX0 + 3, shadowFramebuffer.getColorTexture(1), "shadowcolor1");
		}
		DeferredFramebuffer framebuffer = pingPongManager.getReadBuffer();
		if (!pass.isWorld()) {
			bindSampler(program, UNIT_DEPTHTEX0, framebuffer.getDepthTexture(), "depthtex0", "gdepthtex");
			bindSampler(program, UNIT_DEPTHTEX0 + 1, framebuffer.getDepthSamplerTexture(0), "depthtex1");
			bindSampler(program, UNIT_DEPTHTEX0 + 2, framebuffer.getDepthSamplerTexture(1), "depthtex2");
			for (Attachment attachment : framebuffer.colorTextures.keySet()) {
				int index = attachment.getIndex();
				String[] aliases = index < COLOR_ALIASES.length ? COLOR_ALIASES[index] : new String[0];
				String[] names = new String[aliases.length + 1];
				names[0] = "colortex" + index;
				System.arraycopy(aliases, 0, names, 1, aliases.length);
				bindSampler(program, UNIT_COLORTEX0 + index, framebuffer.readTexture(attachment), names);
			}
			int unit = 0;
			for (String image : shaderImages.names()) {
				bindSampler(program, UNIT_IMAGE_SAMPLERS + unit, shaderImages.textureId(image), shaderImages.samplers.get(image));
				unit++;
			}
		}
		int imageUnit = 0;
		for (String image : shaderImages.names()) {
			GL42.glBindImageTexture(imageUnit, shaderImages.textureId(image), 0, true, 0, GL15.GL_READ_WRITE, shaderImages.internalFormatOf(image));
			GL45.glProgramUniform1i(id, program.getUniformLocation(image), imageUnit);
			imageUnit++;
		}
		shaderStorageBuffers.bind();
		GL45.glProgramUniform1f(id, program.getUniformLocation("viewWidth"), screenWidth);
		GL45.glProgramUniform1f(id, program.getUniformLocation("viewHeight"), screenHeight);
		GL45.glProgramUniform1i(id, program.getUniformLocation("frameCounter"), (int) (pipelineFrameId % 720720));
		GL45.glProgramUniform1i(id, program.getUniformLocation("entityId"), currentEntityId);
		GL45.glProgramUniform1i(id, program.getUniformLocation("blockEntityId"), dynamicBlockEntityId);
		GL45.glProgramUniform1i(id, program.getUniformLocation("currentRenderedItemId"), currentRenderedItemId);
		GL45.glProgramUniform4fv(id, program.getUniformLocation("entityColor"), currentEntityColor);
		GL45.glProgramUniform1f(id, program.getUniformLocation("alphaTestRef"), currentAlphaTestReference);
		GL45.glProgramUniformMatrix4fv(id, program.getUniformLocation("shadowModelView"), false, shadowModelView);
		GL45.glProgramUniformMatrix4fv(id, program.getUniformLocation("shadowProjection"), false, shadowProjection);
	}

	private static void sampler(ShaderProgram program, String name, int unit) {
		GL45.glProgramUniform1i(program.getId(), program.getUniformLocation(name), unit);
	}

	private static void bindSampler(ShaderProgram program, int unit, int texture, String... names) {
		boolean used = false;
		for (String name : names) {
			if (program.getUniformLocation(name) >= 0) {
				sampler(program, name, unit);
				used = true;
			}
		}
		if (used) {
			GL45.glBindTextureUnit(unit, texture);
		}
	}

	// Frame.

	/** Starts a frame: a new frame id, cleared buffers with no flips. */
	public void beginFrame() {
		pipelineFrameId++;
		pingPongManager.getReadBuffer().clear();
	}

	/** After the opaque world: snapshots depth into depthtex1 and runs the deferred array. */
	public void beforeTranslucent() {
		pingPongManager.getReadBuffer().copyDepth(0);
		runProgramArray(ProgramArrayId.DEFERRED);
	}

	/** After the world: snapshots depth into depthtex2, runs the composite array and the final pass to the screen. */
	public void finishFrame() {
		pingPongManager.getReadBuffer().copyDepth(1);
		runProgramArray(ProgramArrayId.COMPOSITE);
		runFinal();
		endPass();
	}

	public RenderPass computeBindingPass(ProgramArrayId array) {
		return array.first;
	}

	/** Runs an array stage by stage: the stage's computes, then its fixed pass, then its array programs. */
	public void runProgramArray(ProgramArrayId array) {
		List<RenderPass> fixed = fullscreenProgramArrays.get(array).fixedPasses();
		List<FullscreenArrayProgram> extras = fullscreenArrayPrograms.get(array);
		List<ComputeProgram> computes = computeProgramArrays.get(array);
		int maxIndex = fixed.size() - 1;
		for (FullscreenArrayProgram program : extras) {
			maxIndex = Math.max(maxIndex, program.index());
		}
		for (ComputeProgram program : computes) {
			maxIndex = Math.max(maxIndex, program.arrayIndex());
		}
		for (int index = 0; index <= maxIndex; index++) {
			runComputeProgramsForArrayIndex(computes, index, computeBindingPass(array));
			if (index < fixed.size()) {
				runFullscreenPass(programs.get(fixed.get(index)));
			}
			for (FullscreenArrayProgram program : extras) {
				if (program.index() == index) {
					runFullscreenArrayProgram(program);
				}
			}
		}
	}

	public void runComputeProgramsForArrayIndex(List<ComputeProgram> computes, int index, RenderPass bindingPass) {
		for (ComputeProgram compute : computes) {
			if (compute.arrayIndex() != index) {
				continue;
			}
			compute.program().bind();
			bindProgramResources(bindingPass, compute.program());
			compute.dispatch(screenWidth, screenHeight, compute.hasIndirectPointer() ? shaderStorageBuffers.glBufferId(compute.indirectBuffer()) : 0);
		}
	}

	public void runFullscreenPass(PipelineProgram program) {
		if (program != null && program.hasOwnProgram()) {
			drawFullscreen(program.shaderProgram(), program.pass(), program.drawBuffers(), program.directives());
		}
	}

	public void runFullscreenArrayProgram(FullscreenArrayProgram program) {
		if (program.hasProgram()) {
			drawFullscreen(program.shaderProgram(), RenderPass.COMPOSITE, program.drawBuffers(), program.directives());
		}
	}

	/** Draws into the unread texture of each draw buffer, then flips the buffers the directives name. */
	private void drawFullscreen(ShaderProgram shader, RenderPass pass, List<Attachment> drawBuffers, ShaderProgramDirectives directives) {
		DeferredFramebuffer framebuffer = pingPongManager.getReadBuffer();
		framebuffer.bindForFullscreen(drawBuffers, directives.viewportScale().width(screenWidth), directives.viewportScale().height(screenHeight));
		shader.bind();
		bindProgramResources(pass, shader);
		drawFullscreenQuad();
		framebuffer.flip(directives.flippedAttachments(drawBuffers));
	}

	/** The final pass to the default framebuffer, or colortex0 copied to it when the pack has no final program. */
	private void runFinal() {
		PipelineProgram last = programs.get(RenderPass.FINAL);
		DeferredFramebuffer framebuffer = pingPongManager.getReadBuffer();
		if (last.hasOwnProgram()) {
			GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
			GL11.glViewport(0, 0, screenWidth, screenHeight);
			last.shaderProgram().bind();
			bindProgramResources(RenderPass.FINAL, last.shaderProgram());
			drawFullscreenQuad();
		} else {
			framebuffer.bindForGbuffers(List.of(Attachment.COLORTEX0));
			GL45.glNamedFramebufferReadBuffer(framebuffer.getFramebufferId(), GL30.GL_COLOR_ATTACHMENT0);
			GL45.glBlitNamedFramebuffer(framebuffer.getFramebufferId(), 0, 0, 0, screenWidth, screenHeight,
					0, 0, screenWidth, screenHeight, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
		}
	}

	/** A unit quad (position 0..1 and texcoord 0..1 through the fixed attributes) under an orthographic 0..1 projection. */
	private void drawFullscreenQuad() {
		boolean depthTest = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
		boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
		GL11.glDisable(GL11.GL_DEPTH_TEST);
		GL11.glDisable(GL11.GL_BLEND);
		GL11.glMatrixMode(GL11.GL_PROJECTION);
		GL11.glPushMatrix();
		GL11.glLoadIdentity();
		GL11.glOrtho(0, 1, 0, 1, -1, 1);
		GL11.glMatrixMode(GL11.GL_MODELVIEW);
		GL11.glPushMatrix();
		GL11.glLoadIdentity();
		GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, fullscreenQuad);
		GL11.glEnableClientState(GL11.GL_VERTEX_ARRAY);
		GL11.glVertexPointer(3, GL11.GL_FLOAT, 20, 0L);
		GL13.glClientActiveTexture(GL13.GL_TEXTURE0);
		GL11.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
		GL11.glTexCoordPointer(2, GL11.GL_FLOAT, 20, 12L);
		GL11.glDrawArrays(GL11.GL_TRIANGLE_STRIP, 0, 4);
		GL11.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
		GL11.glDisableClientState(GL11.GL_VERTEX_ARRAY);
		GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
		GL11.glPopMatrix();
		GL11.glMatrixMode(GL11.GL_PROJECTION);
		GL11.glPopMatrix();
		GL11.glMatrixMode(GL11.GL_MODELVIEW);
		if (depthTest) {
			GL11.glEnable(GL11.GL_DEPTH_TEST);
		}
		if (blend) {
			GL11.glEnable(GL11.GL_BLEND);
		}
	}
}
