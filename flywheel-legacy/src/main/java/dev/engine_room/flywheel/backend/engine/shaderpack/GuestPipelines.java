/*
 * Manages shared OIT resources for a guest shader host. begin compares the host pass's program and
 * shader ids with those recorded, rebuilds the contract, targets and composite and depth programs
 * when they differ, warms the DEPTH_RANGE programs and saves world GL state. Callers then use
 * prepare for each OitPass to bind its target with additive or max blending, and bind to attach
 * the OIT textures to a program. composite then draws back into the world framebuffer, and finish
 * restores the saved state. reset frees all per-contract GL objects.
 */
package dev.engine_room.flywheel.backend.engine.shaderpack;

import dev.engine_room.flywheel.backend.FlwBackend;
import dev.engine_room.flywheel.backend.NoiseTextures;
import dev.engine_room.flywheel.backend.gl.GlStateTracker;
import dev.engine_room.flywheel.backend.gl.array.GlVertexArray;
import dev.engine_room.flywheel.backend.gl.shader.GlProgram;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.renderer.GlStateManager;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL40;
import org.lwjgl.opengl.GL45;
import org.lwjgl.system.MemoryStack;

final class GuestPipelines {
	private final boolean indirectTerrain;
	/**
	 * Cached terrain programs keyed by mode.ordinal()*2 plus 1 when pooled, kept until reset.
	 */
	private final Int2ObjectOpenHashMap<GuestPrograms.Program> terrain = new Int2ObjectOpenHashMap<>();
	private final GlVertexArray fullscreen = GlVertexArray.create();
	private final int[] viewport = new int[4];
	/**
	 * Material rejection messages already logged, so each distinct one is warned about once until
	 * reset.
	 */
	private final Set<String> rejectedMaterials = new HashSet<>();
	private GuestOitContract contract;
	private GuestOitTargets targets;
	private GlProgram composite;
	private GlProgram depth;
	private int[] samplers;
	/**
	 * Number of composite calls since the last reset.
	 */
	public long framesRendered;
	/**
	 * Program and shader object ids of the host pass the current resources were built from; a
	 * change in any of them makes begin rebuild.
	 */
	private int sourceProgram;
	private int sourceVertex;
	private int sourceFragment;
	private int sourceGeometry;
	private int sourceControl;
	private int sourceEvaluation;
	private GuestHost owner;
	private int worldFramebuffer;
	private int sourceHeight;
	private boolean scissor;
	private boolean culling;
	private boolean depthTest;
	private boolean depthWrite;
	private int depthFunction;
	private final boolean[] colorMask = new boolean[4];
	private boolean alphaTest;
	private int alphaFunction;
	private float alphaReference;
	/**
	 * Bitmask with bit 1 << ordinal set for each OitPass that prepare has bound since the last
	 * begin.
	 */
	public int completedPasses;

	GuestPipelines() {
		this(false);
	}

	GuestPipelines(boolean indirectTerrain) {
		this.indirectTerrain = indirectTerrain;
	}

	boolean begin(GuestRenderPass pass, GuestPrograms programs, List<? extends GuestDraw> draws, boolean drawTerrain) {
		completedPasses = 0;
		// A non-shadow pass while the host is replaying deferred returns false before any
		// resources are touched.
		if (!pass.shadow && pass.host.deferredReplay())
			return false;
		// For a new host, own drops the old resources and zeroes the recorded ids, so the
		// comparison below sees a change and rebuilds.
		own(pass.host);
		if (owner != pass.host || pass.program != sourceProgram || pass.vertexShader != sourceVertex || pass.fragmentShader != sourceFragment || pass.geometryShader != sourceGeometry || pass.tessControlShader != sourceControl || pass.tessEvaluationShader != sourceEvaluation) {
			reset();
			owner = pass.host;
			sourceProgram = pass.program;
			sourceVertex = pass.vertexShader;
			sourceFragment = pass.fragmentShader;
			sourceGeometry = pass.geometryShader;
			sourceControl = pass.tessControlShader;
			sourceEvaluation = pass.tessEvaluationShader;
			try {
				if (!GuestOitTargets.SUPPORTED)
					throw new UnsupportedOperationException("Shared OIT requires framebuffer direct state access");
				// With no authored translucent contract for this pass, native effects are checked
				// and the host demotes its fragment before the contract is captured.
				if (pass.host.contracts().translucent(pass.shadow) == null) {
					GuestShaders.checkNativeEffects(pass);
					pass.host.demote(pass.host.fragment(pass));
				}
				contract = GuestOitContract.capture(pass);
				targets = new GuestOitTargets(contract.ranks(), contract.formats());
				var spec = new GuestShaders.OitSpec(OitPass.EVALUATE, contract, contract.drawBuffers(), pass.shadow);
				composite = GuestPrograms.fullscreen(GuestOitCodegen.compositeFragment(spec));
				depth = GuestPrograms.fullscreen(GuestOitCodegen.depthFragment());
				pass.host.samplers.capture(pass.program);
				// This unit layout is shared with bind: depth range, blue noise, one unit per
				// coefficient set, then one per native draw buffer. With 2 sets and 3 buffers that
				// is 7 units, with coefficients on entries 2-3 and accumulation on 4-6.
				samplers = pass.host.samplers.guestSamplers(2 + contract.ranks().length + contract.drawBuffers().length);
				FlwBackend.LOGGER.info("Shader host shared OIT: {} coefficient sets, {} native outputs", contract.ranks().length, contract.drawBuffers().length);
			} catch (UnsupportedOperationException error) {
				// reset frees whatever was built and leaves contract null, but the recorded ids
				// stay. Later begins with the same shaders therefore skip the rebuild and return
				// false at the contract check.
				reset();
				pass.rebind();
				FlwBackend.LOGGER.warn("Shader host shared OIT unavailable; preserving native sorted replay: {}", error.getMessage());
				return false;
			} catch (IOException error) {
				throw new UncheckedIOException(error);
			}
		}
		if (contract == null)
			return false;
		try {
			// Building the DEPTH_RANGE programs up front lets an unsupported terrain or material
			// fail here, before any GL state is saved or changed.
			if (drawTerrain)
				terrain(pass, OitPass.DEPTH_RANGE);
			for (var draw : draws) {
				if (GuestInstancedDrawManager.sharedOitMaterial(pass, draw))
					programs.get(pass, draw, OitPass.DEPTH_RANGE, contract);
			}
		} catch (UnsupportedOperationException error) {
			pass.rebind();
			// Set.add is false for a message already seen, so repeats fall back silently.
			if (rejectedMaterials.add(error.getMessage()))
				FlwBackend.LOGGER.warn("Shader host shared OIT material unavailable; preserving sorted replay: {}", error.getMessage());
			return false;
		}
		// World framebuffer, viewport, scissor, cull, depth, color mask and alpha state are saved so
		// composite() and finish() can restore them.
		worldFramebuffer = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
		GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
		int type = GL30.glGetFramebufferAttachmentParameteri(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE);
		// A non-texture depth attachment throws IllegalStateException, which is not caught here,
		// because the depth texture's name and height are needed below.
		if (type != GL11.GL_TEXTURE)
			throw new IllegalStateException("Shader host shared OIT needs texture-backed world depth");
		int texture = GL30.glGetFramebufferAttachmentParameteri(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME);
		sourceHeight = GL45.glGetTextureLevelParameteri(texture, 0, GL11.GL_TEXTURE_HEIGHT);
		scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
		culling = GL11.glIsEnabled(GL11.GL_CULL_FACE);
		depthTest = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
		depthWrite = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
		depthFunction = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
		try (var stack = MemoryStack.stackPush()) {
			var values = stack.malloc(4);
			GL11.glGetBooleanv(GL11.GL_COLOR_WRITEMASK, values);
			for (int i = 0; i < 4; i++)
				colorMask[i] = values.get(i) != 0;
		}
		alphaTest = GL11.glIsEnabled(GL11.GL_ALPHA_TEST);
		alphaFunction = GL11.glGetInteger(GL11.GL_ALPHA_TEST_FUNC);
		alphaReference = GL11.glGetFloat(GL11.GL_ALPHA_TEST_REF);
		targets.prepare(worldFramebuffer, texture, viewport[0], viewport[1], viewport[2], viewport[3]);
		return true;
	}

	GuestOitContract contract() {
		return contract;
	}

	void own(GuestHost host) {
		if (owner == host)
			return;
		reset();
		owner = host;
		sourceEvaluation = 0;
		sourceControl = 0;
		sourceGeometry = 0;
		sourceFragment = 0;
		sourceVertex = 0;
		sourceProgram = 0;
	}

	/**
	 * Binds the target for mode and draws at origin 0,0 with the world viewport's size. All
	 * attachments blend ONE, ONE: with MAX for DEPTH_RANGE, so each pixel keeps its largest value,
	 * and with FUNC_ADD otherwise, so contributions sum. Needs a successful begin, since targets
	 * is null otherwise.
	 */
	void prepare(OitPass mode) {
		int framebuffer = switch (mode) {
			case DEPTH_RANGE -> targets.depthRangeFbo();
			case COEFFICIENTS -> targets.coefficientsFbo();
			case EVALUATE -> targets.accumulateFbo();
		};
		GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, framebuffer);
		GL11.glViewport(0, 0, viewport[2], viewport[3]);
		GlStateManager.func_179135_a(true, true, true, true);
		GlStateManager.func_179126_j();
		GlStateManager.func_179143_c(GL11.GL_LEQUAL);
		GlStateManager.func_179132_a(false);
		GlStateManager.func_179118_c();
		GlStateManager.func_179147_l();
		GlStateManager.func_179120_a(GL11.GL_ONE, GL11.GL_ONE, GL11.GL_ONE, GL11.GL_ONE);
		GL20.glBlendEquationSeparate(mode == OitPass.DEPTH_RANGE ? GL14.GL_MAX : GL14.GL_FUNC_ADD, mode == OitPass.DEPTH_RANGE ? GL14.GL_MAX : GL14.GL_FUNC_ADD);
		// The same blend setup is repeated per attachment so every slot of the bound target gets
		// it, not only the default state.
		for (int slot = 0; slot < targets.attachmentCount(mode); slot++) {
			GL30.glEnablei(GL11.GL_BLEND, slot);
			GL40.glBlendFuncSeparatei(slot, GL11.GL_ONE, GL11.GL_ONE, GL11.GL_ONE, GL11.GL_ONE);
			GL40.glBlendEquationSeparatei(slot, mode == OitPass.DEPTH_RANGE ? GL14.GL_MAX : GL14.GL_FUNC_ADD, mode == OitPass.DEPTH_RANGE ? GL14.GL_MAX : GL14.GL_FUNC_ADD);
		}
		completedPasses |= 1 << mode.ordinal();
	}

	GuestPrograms.Program terrain(GuestRenderPass pass, OitPass mode) {
		return terrain(pass, mode, indirectTerrain);
	}

	GuestPrograms.Program terrain(GuestRenderPass pass, OitPass mode, boolean pooled) {
		var drawBuffers = pass.host.drawBuffers(pass.role());
		// An authored translucent contract's draw buffers replace the host's buffers for this
		// role.
		var authored = pass.host.contracts().translucent(pass.shadow);
		if (authored != null)
			drawBuffers = authored.drawBuffers;
		// The pooled flag is the low bit, so mode ordinal 1 maps to 3 when pooled and to 2 when
		// not. The key ignores the pass, so a program built for one pass serves later ones until
		// reset.
		int key = mode.ordinal() * 2 + (pooled ? 1 : 0);
		var program = terrain.get(key);
		if (program == null) {
			program = GuestPrograms.terrain(pass, new GuestShaders.OitSpec(mode, contract, drawBuffers, pass.shadow), pooled);
			terrain.put(key, program);
		}
		return program;
	}

	void bind(GlProgram program) {
		program.setVec2("_flw_oitViewportOrigin", viewport[0], viewport[1]);
		program.setVec2("_flw_oitViewportSize", viewport[2], viewport[3]);
		program.setFloat("_flw_oitSourceHeight", sourceHeight);
		program.setInt("_flw_depthRange", samplers[0]);
		program.setInt("_flw_blueNoise", samplers[1]);
		// The active texture unit is read first and handed back through GlStateTracker afterwards,
		// so the host's active unit is left as it was.
		int active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
		GuestSamplerUnits.bindTexture(samplers[0], GL11.GL_TEXTURE_2D, targets.depthRange());
		GuestSamplerUnits.bindTexture(samplers[1], GL11.GL_TEXTURE_2D, NoiseTextures.BLUE_NOISE.func_110552_b());
		// Coefficient set i binds a 2D array texture at samplers[2 + i]; accumulation slots follow
		// after all sets.
		for (int set = 0; set < contract.ranks().length; set++) {
			program.setInt("_flw_coefficients" + set, samplers[2 + set]);
			GuestSamplerUnits.bindTexture(samplers[2 + set], GL30.GL_TEXTURE_2D_ARRAY, targets.coefficients(set));
		}
		for (int slot = 0; slot < contract.drawBuffers().length; slot++) {
			int unit = samplers[2 + contract.ranks().length + slot];
			program.setInt("_flw_accumulate" + slot, unit);
			GuestSamplerUnits.bindTexture(unit, GL11.GL_TEXTURE_2D, targets.accumulate(slot));
		}
		GlStateTracker.hostActiveTexture(active);
	}

	void composite() {
		// Returns to the world framebuffer and saved viewport and restores the contract's
		// blending. It then draws three vertices from the fullscreen array twice: first with the
		// composite program, then with the depth program after the state change between the draws.
		GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, worldFramebuffer);
		GL11.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
		restoreBlend();
		GlStateManager.func_179132_a(false);
		GlStateManager.func_179143_c(GL11.GL_ALWAYS);
		GlStateManager.func_179129_p();
		fullscreen.bindForDraw();
		composite.bind();
		bind(composite);
		GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
		depth.bind();
		bind(depth);
		GlStateManager.func_179135_a(false, false, false, false);
		GlStateManager.func_179132_a(true);
		GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
		framesRendered++;
	}

	private void restoreBlend() {
		// Global blend enable and factors come from draw buffer 0, then each native draw buffer
		// gets its own enable and factors. The equation returns to FUNC_ADD, undoing the MAX that
		// prepare sets for DEPTH_RANGE.
		if (contract.blending(0))
			GlStateManager.func_179147_l();
		else
			GlStateManager.func_179084_k();
		GlStateManager.func_179120_a(contract.blend(0, 0), contract.blend(0, 1), contract.blend(0, 2), contract.blend(0, 3));
		GL20.glBlendEquationSeparate(GL14.GL_FUNC_ADD, GL14.GL_FUNC_ADD);
		for (int slot = 0; slot < contract.drawBuffers().length; slot++) {
			if (contract.blending(slot))
				GL30.glEnablei(GL11.GL_BLEND, slot);
			else
				GL30.glDisablei(GL11.GL_BLEND, slot);
			GL40.glBlendFuncSeparatei(slot, contract.blend(slot, 0), contract.blend(slot, 1), contract.blend(slot, 2), contract.blend(slot, 3));
		}
	}

	void finish() {
		// Restores the framebuffer, viewport, blend, scissor, cull, depth, color mask and alpha
		// state saved by the last begin. It needs a begin that returned true, since restoreBlend
		// reads contract.
		GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, worldFramebuffer);
		GL11.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
		restoreBlend();
		if (scissor)
			GL11.glEnable(GL11.GL_SCISSOR_TEST);
		else
			GL11.glDisable(GL11.GL_SCISSOR_TEST);
		if (culling)
			GlStateManager.func_179089_o();
		else
			GlStateManager.func_179129_p();
		if (depthTest)
			GlStateManager.func_179126_j();
		else
			GlStateManager.func_179097_i();
		GlStateManager.func_179143_c(depthFunction);
		GlStateManager.func_179132_a(depthWrite);
		GlStateManager.func_179135_a(colorMask[0], colorMask[1], colorMask[2], colorMask[3]);
		GlStateManager.func_179092_a(alphaFunction, alphaReference);
		if (alphaTest)
			GlStateManager.func_179141_d();
		else
			GlStateManager.func_179118_c();
	}

	private void reset() {
		// Deletes every cached terrain program and the targets, composite and depth objects, and
		// clears contract. owner and the recorded shader ids are kept, so begin still decides on a
		// rebuild by comparing them.
		terrain.values().forEach(program -> program.program.delete());
		terrain.clear();
		rejectedMaterials.clear();
		if (targets != null)
			targets.delete();
		if (composite != null)
			composite.delete();
		if (depth != null)
			depth.delete();
		contract = null;
		targets = null;
		composite = null;
		depth = null;
		framesRendered = 0;
	}

	void delete() {
		// Also frees the fullscreen vertex array, which reset keeps so it lasts across rebuilds.
		reset();
		fullscreen.delete();
	}
}
