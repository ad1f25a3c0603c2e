/*
 * Forwards instance requests to an instanced draw manager and draws them once per frame from the
 * camera position. It also draws the translucent instances inside the level's native OIT passes.
 * The native OIT entry picks one of three routes: an insert route with per-pixel fragment storage,
 * a fused Vulkan pass, or separate wavelet passes. In every route the engine's instances are drawn
 * before the level's replay of the same stage. Each route ends with its result in the OIT
 * framebuffer's composite view, which is then copied over the main color target. The OIT
 * framebuffer and the lazily made fragment storages are shared by all routes and freed together in
 * delete.
 */
package dev.engine_room.flywheel.backend.engine;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import dev.engine_room.flywheel.api.backend.Engine;
import dev.engine_room.flywheel.api.backend.RenderContext;
import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.instance.InstanceType;
import dev.engine_room.flywheel.api.instance.Instancer;
import dev.engine_room.flywheel.api.instance.InstancerProvider;
import dev.engine_room.flywheel.api.model.Model;
import dev.engine_room.flywheel.backend.OitConfig;
import dev.engine_room.flywheel.backend.compile.InstancingPrograms;
import dev.engine_room.flywheel.backend.compile.NativeOitScope;
import dev.engine_room.flywheel.backend.compile.OitInsertMode;
import dev.engine_room.flywheel.backend.compile.OitMode;
import dev.engine_room.flywheel.backend.compile.VkPrograms;
import dev.engine_room.flywheel.backend.engine.embed.EnvironmentStorage;
import dev.engine_room.flywheel.backend.engine.embed.TaggedEnvironment;
import dev.engine_room.flywheel.backend.engine.indirect.OitFramebuffer;
import dev.engine_room.flywheel.backend.engine.indirect.GlMlabBuffers;
import dev.engine_room.flywheel.backend.engine.indirect.VkMlabBuffers;
import dev.engine_room.flywheel.backend.engine.indirect.VkMlabStorage;
import dev.engine_room.flywheel.backend.engine.indirect.VkNativeOitPass;
import dev.engine_room.flywheel.backend.engine.instancing.InstancedDrawManager;
import dev.engine_room.flywheel.backend.vk.VkContext;
import dev.engine_room.flywheel.lib.util.ResourceUtil;

import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.oit.OitRenderPassProvider;
import net.minecraft.client.renderer.oit.OitStage;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.jspecify.annotations.Nullable;

/**
 * The engine of the built-in backends: it draws the level's instances with one instanced call per
 * mesh after the solid stage, and takes over Improved Transparency, drawing its translucent
 * instances in each OIT stage the level replays (wavelet or insert, separate passes or the fused
 * Vulkan pass) and compositing the result onto the main target.
 */
public class EngineImpl implements Engine {
	/**
	 * The composite pipeline samples the main color plus the accumulate, emission and coefficient
	 * targets; it has no insert mode, so it gets no shader define.
	 */
	private static final RenderPipeline COMPOSITE = fullscreen("oit_composite", null, "AccumulateSampler", "EmissionSampler", "CoefficientsSampler");
	/**
	 * Holds one resolve pipeline per insert mode, all built when the class loads. Each has its
	 * mode in its location and define, and its bind group declares only MainSampler.
	 */
	private static final Map<OitInsertMode, RenderPipeline> RESOLVE = new EnumMap<>(OitInsertMode.class);

	static {
		for (var mode : OitInsertMode.values()) {
			RESOLVE.put(mode, fullscreen("oit_resolve", mode));
		}
	}

	/**
	 * The light and environment storages are handed to the draw manager on every render call, and
	 * are freed in delete.
	 */
	private final InstancedDrawManager drawManager;
	private final LightStorage light = new LightStorage();
	private final EnvironmentStorage environments = new EnvironmentStorage();
	private final OitFramebuffer oit = new OitFramebuffer();
	private final InstancerProvider instancers;
	private final boolean insertModes;
	/**
	 * Fragment storages for the insert route: the first is used under OpenGL and the second under
	 * Vulkan. Each is created on the first insert frame and stays null until then.
	 */
	private @Nullable GlMlabBuffers storage;
	private @Nullable VkMlabStorage vkStorage;

	/**
	 * @param insertModes whether the configured insert OIT mode is used (else always wavelet)
	 */
	public EngineImpl(InstancingPrograms programs, boolean insertModes) {
		this.insertModes = insertModes;
		drawManager = new InstancedDrawManager(programs);
		// Every request goes out with the global environment and bias 0, so keys from this
		// provider differ only by type and model.
		instancers = new InstancerProvider() {
			@Override
			public <I extends Instance> Instancer<I> instancer(InstanceType<I> type, Model model) {
				return drawManager.getInstancer(new InstancerKey<>(TaggedEnvironment.GLOBAL, type, model, 0));
			}
		};
	}

	@Override
	public InstancerProvider instancerProvider() {
		return instancers;
	}

	@Override
	public void render(RenderContext context) {
		var camera = context.cameraPos();
		// The context's model-view matrix is copied, not modified, then shifted by minus the
		// camera position, so world coordinates come out relative to the camera.
		var view = new Matrix4f(context.modelView()).translate((float) -camera.x(), (float) -camera.y(), (float) -camera.z());
		// Floor rather than a plain cast keeps negative coordinates right: a camera x of -0.5
		// gives -1, where (int) would give 0.
		var origin = new Vec3i((int) Math.floor(camera.x()), (int) Math.floor(camera.y()), (int) Math.floor(camera.z()));
		drawManager.render(light, environments, view, origin, false);
	}

	@Override
	public void renderCrumbling(RenderContext context, List<CrumblingBlock> blocks) {
		drawManager.renderCrumbling(blocks);
	}

	/**
	 * Wavelet OIT: bounds, coefficients and evaluation, each with the engine's instances drawn
	 * first (so the bounds cull sees them) and then the level's replay, then the emission of
	 * additive things; on Vulkan as one fused pass when the device reads attachments locally.
	 * An insert mode, when configured and the level's replay can, stores every fragment in one
	 * replay (on Vulkan in the fused pass's insert subpasses when it can fuse) and a resolve sorts
	 * them. The result is composited onto the main target.
	 */
	@Override
	public boolean renderNativeTranslucentOit(NativeOitReplay replay) {
		var main = Minecraft.getInstance().gameRenderer.mainRenderTarget();
		// Captured once, so every pass and replay of this frame binds the same noise, lightmap and
		// samplers.
		var frame = OitFrame.capture();
		replay.setTerrain(null);
		// Gives the OIT targets the main target's size before any branch draws into them.
		oit.beginFrame(main.width, main.height);
		var vulkan = VkContext.isVulkanHost();
		// Insert is used only when the constructor enabled it, a mode resolves to non-null, and
		// the replay supports it. Otherwise the frame takes the fused or separate wavelet route.
		var insert = insertModes ? OitConfig.resolveInsertMode() : null;
		if (insert != null && replay.supportsInsert()) {
			renderInsert(replay, frame, insert, main.width, main.height, vulkan);
		} else if (vulkan && VkNativeOitPass.fused(VkPrograms.get())) {
			renderFused(replay, frame, main.width, main.height);
		} else {
			// Separate wavelet route: the depth range pass writes the depth bounds, coefficient
			// generation writes the four coefficient views, and evaluation writes the accumulate
			// view. The emission pass runs only when the replay reports additive content.
			replay.prepareWavelet(frame);
			wavelet(replay, frame, OitMode.DEPTH_RANGE, false, oit.depthBoundsView());
			wavelet(replay, frame, OitMode.GENERATE_COEFFICIENTS, false, oit.coefficientsView(0), oit.coefficientsView(1), oit.coefficientsView(2), oit.coefficientsView(3));
			wavelet(replay, frame, OitMode.EVALUATE, false, oit.accumulateView());
			if (replay.hasAdditive()) {
				wavelet(replay, frame, OitMode.EVALUATE, true, oit.emissionView());
			}
			resolve(COMPOSITE, main.getColorTextureView());
		}
		// All three branches leave their result in the composite view; it is copied over the full
		// main color size, and the method reports success in every case.
		RenderSystem.getDevice().createCommandEncoder().copyTextureToTexture(oit.compositeView().texture(), main.getColorTexture(), 0, 0, 0, 0, 0, main.width, main.height);
		return true;
	}

	private void renderInsert(NativeOitReplay replay, OitFrame frame, OitInsertMode mode, int width, int height, boolean vulkan) {
		if (vulkan) {
			// Storage is reused while the size holds, and a resize deletes it and makes a new one.
			// For example, going from 1920×1080 to 1280×720 replaces it; a frame at the same size
			// only resets it for the mode.
			if (vkStorage == null || vkStorage.width != width || vkStorage.height != height) {
				if (vkStorage != null) {
					vkStorage.delete();
				}
				vkStorage = new VkMlabStorage(width, height);
			}
			vkStorage.reset(mode);
		} else {
			if (storage == null || storage.width != width || storage.height != height) {
				if (storage != null) {
					storage.delete();
				}
				storage = new GlMlabBuffers(width, height);
			}
			storage.reset(mode);
		}
		// Only the Vulkan storage hands buffers to the scopes and replays; the OpenGL route passes
		// null here.
		var buffers = vulkan ? vkStorage.buffers : null;
		if (vulkan && VkNativeOitPass.fused(VkPrograms.get())) {
			replay.prepareInsert(oit, frame, true);
			var targets = replay.vulkanTargets(oit, true);
			// The fused pass calls category once per subpass, carrying the insert mode and
			// buffers, so the engine and replay store fragments inside the same pass.
			VkNativeOitPass.get(VkNativeOitPass.spec(targets, true)).record(targets, replay.vulkanBackendFactory(), true, width, height, 1.0E30F, pass -> category(replay, pass, mode, buffers, frame));
		} else {
			replay.prepareInsert(oit, frame, false);
			// Non-fused insert: one descriptor with the composite view as its color target and
			// main depth. The engine's instances are stored first, then the level's replay uses
			// the same descriptor.
			var descriptor = descriptor(oit.compositeView());
			NativeOitScope.runInsert(descriptor, null, mode, buffers, frame, () -> drawScoped(OitStage.ACCUMULATE, false, true));
			replay.replayInsert(descriptor, mode, buffers, frame);
		}
		var main = Minecraft.getInstance().gameRenderer.mainRenderTarget().getColorTextureView();
		if (vulkan) {
			// On Vulkan the storage performs the resolve itself, using the mode's pipeline
			// compiled by the Vulkan programs, and writes into the composite view.
			vkStorage.resolve(VkPrograms.get().resolvePipeline(RESOLVE.get(mode)), main, oit.compositeView());
		} else {
			storage.barrier();
			resolve(RESOLVE.get(mode), main);
		}
	}

	/**
	 * Builds the location as pipeline/<shader>, with /<lower-case mode name> appended when a mode
	 * is given. The fragment shader is internal/<shader>, and MainSampler always comes first in
	 * the sampler layout, ahead of any extra samplers.
	 */
	private static RenderPipeline fullscreen(String shader, @Nullable OitInsertMode mode, String... samplers) {
		var builder = RenderPipeline.builder()
				.withLocation(ResourceUtil.rl("pipeline/" + shader + (mode == null ? "" : "/" + mode.name().toLowerCase(Locale.ROOT))))
				.withVertexShader(Identifier.withDefaultNamespace("core/screenquad"))
				.withFragmentShader(ResourceUtil.rl("internal/" + shader))
				.withColorTargetState(new ColorTargetState(Optional.empty(), GpuFormat.RGBA8_UNORM, 0xF))
				.withBindGroupLayout(BindGroupLayouts.samplers(Stream.concat(Stream.of("MainSampler"), Stream.of(samplers)).toArray(String[]::new)))
				.withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
				.withCull(false);
		if (mode != null) {
			// This define picks the insert mode's resolve code inside the shared oit_resolve
			// shader.
			builder.withShaderDefine("_FLW_INSERT_" + mode.name());
		}
		return builder.build();
	}

	private void wavelet(NativeOitReplay replay, OitFrame frame, OitMode mode, boolean emission, GpuTextureView... targets) {
		// The engine draws first and the replay second, both in the same mode and targets, so the
		// level's pass sees the engine's output for that stage.
		var descriptor = descriptor(targets);
		NativeOitScope.runWavelet(descriptor, null, mode, emission, oit, frame, () -> drawScoped(stage(mode), emission, false));
		replay.replayWavelet(descriptor, mode, emission, oit, frame);
	}

	private void renderFused(NativeOitReplay replay, OitFrame frame, int width, int height) {
		// The emission pass is recorded as a second fused pass, keyed by the main depth format,
		// and only when the replay has additive content. Both passes feed the same composite
		// resolve.
		replay.prepareWavelet(frame);
		var targets = replay.vulkanTargets(oit, false);
		var spec = VkNativeOitPass.spec(targets, false);
		var factory = replay.vulkanBackendFactory();
		VkNativeOitPass.get(spec).record(targets, factory, false, width, height, 1.0E30F, pass -> category(replay, pass, null, null, frame));
		if (replay.hasAdditive()) {
			VkNativeOitPass.getEmission(spec.mainDepthFormat()).record(targets, factory, false, width, height, 1.0E30F, pass -> category(replay, pass, null, null, frame));
		}
		resolve(COMPOSITE, Minecraft.getInstance().gameRenderer.mainRenderTarget().getColorTextureView());
	}

	/**
	 * One subpass of the fused pass: in the main-feature categories the engine's instances (with an
	 * insert mode only in the insert category, in an insert scope with the mode and storage), then
	 * the level's category.
	 */
	private void category(NativeOitReplay replay, VkNativeOitPass pass, @Nullable OitInsertMode mode, @Nullable VkMlabBuffers buffers, OitFrame frame) {
		// Called for every subpass. The engine draws only in main-feature phases and never in a
		// wavelet phase while an insert mode is set; the level's category is replayed in every
		// phase.
		var phase = pass.phase();
		if (phase.insert() && phase.main()) {
			NativeOitScope.runInsert(null, pass, mode, buffers, frame, () -> drawScoped(OitStage.ACCUMULATE, false, true));
		} else if (phase.main() && mode == null) {
			NativeOitScope.runWavelet(null, pass, phase.mode(), phase.emission(), oit, frame, () -> drawScoped(stage(phase.mode()), phase.emission(), false));
		}
		replay.replayVulkanCategory(pass, mode, buffers, oit, frame);
	}

	/**
	 * Draws the engine's translucent instances in the active native OIT scope, through the pass the
	 * scope makes for the game's OIT passes.
	 */
	private void drawScoped(OitStage stage, boolean emission, boolean insert) {
		// Returns before any render pass is created when there is nothing of this emission kind to
		// draw.
		if (!drawManager.hasTranslucent(emission)) {
			return;
		}
		var depth = Minecraft.getInstance().gameRenderer.mainRenderTarget().getDepthTextureView();
		var coefficients = new GpuTextureView[]{oit.coefficientsView(0), oit.coefficientsView(1), oit.coefficientsView(2), oit.coefficientsView(3)};
		var parameters = new OitRenderPassProvider.Parameters(oit.depthBoundsView(), coefficients, oit.accumulateView(), depth);
		// try-with-resources closes the provider's pass right after the draw, before the level's
		// replay opens its own.
		try (var pass = OitRenderPassProvider.createRenderPass(stage, () -> "Flywheel instances", parameters)) {
			drawManager.renderOit(pass, stage, emission, insert);
		}
	}

	/**
	 * OFF shares the accumulate stage with EVALUATE; the switch covers every mode.
	 */
	private static OitStage stage(OitMode mode) {
		return switch (mode) {
			case DEPTH_RANGE -> OitStage.DEPTH_BOUNDS;
			case GENERATE_COEFFICIENTS -> OitStage.TRANSMITTANCE;
			case EVALUATE, OFF -> OitStage.ACCUMULATE;
		};
	}

	/**
	 * Color attachments follow the argument order, so coefficientsView(0..3) become attachments 0
	 * to 3. Main depth is always attached.
	 */
	private static RenderPassDescriptor descriptor(GpuTextureView... targets) {
		var builder = RenderPassDescriptor.builder(() -> "flywheel:native_oit");
		for (var target : targets) {
			builder.withColorAttachment(target);
		}
		return builder.withDepthAttachment(Minecraft.getInstance().gameRenderer.mainRenderTarget().getDepthTextureView()).build();
	}

	/**
	 * Draws the main image with the OIT result over it into the composite target.
	 */
	private void resolve(RenderPipeline pipeline, GpuTextureView mainColor) {
		// All four inputs are read with nearest, clamped sampling. The draw is three vertices
		// forming one triangle, with no vertex buffer bound, into the composite view.
		var nearest = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
		try (var pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(RenderPassDescriptor.builder(() -> "flywheel:oit/resolve")
				.withColorAttachment(oit.compositeView()).build())) {
			pass.setPipeline(RenderSystem.getCompiledPipeline(pipeline));
			pass.setUniform("MainSampler", mainColor, nearest);
			pass.setUniform("AccumulateSampler", oit.accumulateView(), nearest);
			pass.setUniform("EmissionSampler", oit.emissionView(), nearest);
			pass.setUniform("CoefficientsSampler", oit.coefficientsView(0), nearest);
			pass.draw(3, 1, 0, 0);
		}
	}

	@Override
	public void delete() {
		// The fragment storages are freed only if an insert frame ever created them.
		drawManager.delete();
		light.delete();
		environments.delete();
		oit.delete();
		if (storage != null) {
			storage.delete();
		}
		if (vkStorage != null) {
			vkStorage.delete();
		}
	}
}
