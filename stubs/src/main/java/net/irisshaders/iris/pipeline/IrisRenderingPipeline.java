// Stand-in for Iris's IrisRenderingPipeline: one loaded shader pack's rendering: its targets, samplers, storage buffers and programs; each frame the shadow map, the terrain through the pack's gbuffers programs, then its composites and final onto the game's main target.
package net.irisshaders.iris.pipeline;

import com.google.common.collect.ImmutableSet;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.*;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.*;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.*;
import java.util.function.*;
import java.util.regex.Pattern;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.backend.*;
import net.irisshaders.iris.gl.blending.BlendMode;
import net.irisshaders.iris.gl.buffer.ShaderStorageBufferHolder;
import net.irisshaders.iris.gl.framebuffer.ViewportData;
import net.irisshaders.iris.gl.sampler.GlSampler;
import net.irisshaders.iris.gl.sampler.SamplerHolder.TextureBinding;
import net.irisshaders.iris.gl.state.FogMode;
import net.irisshaders.iris.gl.texture.InternalTextureFormat;
import net.irisshaders.iris.gl.uniform.*;
import net.irisshaders.iris.pipeline.programs.CompositeProgram;
import net.irisshaders.iris.pipeline.transform.*;
import net.irisshaders.iris.pipeline.transform.vulkan.VulkanShaderPatcher;
import net.irisshaders.iris.samplers.*;
import net.irisshaders.iris.shaderpack.loading.ProgramId;
import net.irisshaders.iris.shaderpack.programs.*;
import net.irisshaders.iris.shadows.*;
import net.irisshaders.iris.targets.*;
import net.irisshaders.iris.uniforms.*;
import net.irisshaders.iris.uniforms.buffer.BufferUniformHolder;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.chunk.*;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.joml.Vector2i;
import org.joml.Vector3f;

public class IrisRenderingPipeline {
	/** The uniforms every program gets that change once per frame (and the matrices of the pass drawing). */
	public static final Consumer<DynamicUniformHolder> FRAME_UNIFORMS = IrisRenderingPipeline::addFrameUniforms;
	private static final String[] LEGACY_NAMES = {"gcolor", "gdepth", "gnormal", "composite", "gaux1", "gaux2", "gaux3", "gaux4"};
	private static final Pattern FORMAT = Pattern.compile("const\\s+int\\s+colortex(\\d+)Format\\s*=\\s*(\\w+)\\s*;");
	private static final Pattern CONSTANT = Pattern.compile("const\\s+(?:int|float)\\s+(shadowMapResolution|shadowDistance)\\s*=\\s*([\\d.]+)");

	public final Pack pack;
	public final ProgramFallbackResolver resolver;
	public final RenderTargets renderTargets;
	public final Supplier<ShadowRenderTargets> shadowTargetsSupplier;
	public final PackSamplers packSamplers;
	private final ShaderStorageBufferHolder storage;
	private final WorldRenderTargets worldTargets = new WorldRenderTargets();
	private final InternalTextureFormat[] formats;
	private final CompositeRenderer compositeRenderer;
	private final CompositeProgram finalPass;
	private final Map<ProgramId, WorldProgram> worldPrograms = new HashMap<>();

	/** Reads the pack's programs and makes its targets (of the size), samplers, storage buffers and programs. */
	public IrisRenderingPipeline(Pack pack, int width, int height) {
		this.pack = pack;
		var programs = new ProgramSet(pack.root().resolve("shaders"), pack.properties());
		resolver = new ProgramFallbackResolver(programs);
		ShadowRenderer.RESOLUTION = 1024;
		ShadowRenderer.DISTANCE = 64.0F;
		formats = new InternalTextureFormat[8];
		java.util.Arrays.fill(formats, InternalTextureFormat.RGBA8);
		programs.getPrograms().values().forEach(program -> program.getSources().values().forEach(source -> {
			var format = FORMAT.matcher(source);
			while (format.find()) {
				int index = Integer.parseInt(format.group(1));
				// Only colortex0 to colortex7 get a format here, and a higher index is skipped.
				// Iris supports colortex targets up to colortex15 and also reads the format lines
				// written with the old names (gcolorFormat and the like), which this pattern does
				// not match.
				if (index < formats.length) {
					formats[index] = InternalTextureFormat.valueOf(format.group(2));
				}
			}
			var constant = CONSTANT.matcher(source);
			while (constant.find()) {
				if (constant.group(1).equals("shadowMapResolution")) {
					ShadowRenderer.RESOLUTION = (int) Float.parseFloat(constant.group(2));
				} else {
					ShadowRenderer.DISTANCE = Float.parseFloat(constant.group(2));
				}
			}
		}));
		renderTargets = new RenderTargets(width, height, formats);
		var shadowTargets = new ShadowRenderTargets(ShadowRenderer.RESOLUTION);
		shadowTargetsSupplier = () -> shadowTargets;
		var buffers = new HashMap<Integer, Long>();
		pack.properties().stringPropertyNames().stream().filter(key -> key.matches("bufferObject\\.\\d+"))
				.forEach(key -> buffers.put(Integer.parseInt(key.substring(13)), Long.parseLong(pack.properties().getProperty(key).trim().split("\\s+")[0])));
		storage = new ShaderStorageBufferHolder(buffers);
		packSamplers = new PackSamplers(formats.length);
		// Only the solid shadow, solid terrain and water programs are built, so the terrain is all
		// this stub draws with the pack. Iris builds a program for each gbuffers and shadow
		// program the pack has or falls back to, such as entities, sky and hand.
		for (var id : new ProgramId[] {ProgramId.ShadowSolid, ProgramId.TerrainSolid, ProgramId.Water}) {
			resolver.resolve(id).ifPresent(source -> worldPrograms.put(id, new WorldProgram(source, id, id == ProgramId.ShadowSolid)));
		}
		compositeRenderer = new CompositeRenderer(this, programs, renderTargets, worldTargets.getFlippedBuffers(WorldRenderTargets.Phase.TRANSLUCENT));
		var finalSource = programs.get("final").orElseThrow();
		finalPass = new CompositeProgram(packSamplers, "final", finalSource.getSources(), null, Collections.singletonList(null));
		var resources = (ProgramResources) finalPass.getSamplers();
		addGbufferOrShadowSamplers(resources, resources, compositeRenderer::getFlippedAtEnd, false, false, false, false);
		resources.finish();
	}

	public PackSamplers getPackSamplers() {
		return packSamplers;
	}

	public ShaderStorageBufferHolder getStorageBuffers() {
		return storage;
	}

	public Consumer<DynamicUniformHolder> getFrameUniforms() {
		return FRAME_UNIFORMS;
	}

	public WorldRenderTargets getWorldTargets() {
		return worldTargets;
	}

	/** The targets current in alt when the shadow map is drawn. */
	public Set<Integer> getFlippedBeforeShadow() {
		return worldTargets.getFlippedBuffers(WorldRenderTargets.Phase.SHADOW);
	}

	/**
	 * Binds the pack's textures by their sampler names: colortexN (and its old name; alt when
	 * flipped) and colorimgN images, depthtex0/1 and, outside the shadow pass, shadowtex0/1 and
	 * shadowcolor0/1. The game's texture, lightmap and overlay are the programs' external units.
	 */
	public void addGbufferOrShadowSamplers(ProgramResources samplers, ProgramResources images, Supplier<ImmutableSet<Integer>> flipped, boolean shadow,
			boolean hasTexture, boolean hasLightmap, boolean hasOverlay) {
		for (int i = 0; i < renderTargets.count(); i++) {
			int index = i;
			Supplier<com.mojang.renderpearl.api.textures.GpuTextureView> current = () -> renderTargets.get(index).getTextureView(flipped.get().contains(index), false);
			samplers.addTextureSampler(new TextureBinding("colortex" + i, current, () -> GlSampler.LINEAR), true, true, "colortex" + i, LEGACY_NAMES[i]);
			images.addTextureImage(current, formats[i], "colorimg" + i);
		}
		for (int i = 0; i < 2; i++) {
			int index = i;
			samplers.addTextureSampler(new TextureBinding("depthtex" + i, () -> renderTargets.getDepthTextureView(index), () -> GlSampler.NEAREST), true, true, "depthtex" + i);
			if (!shadow) {
				var targets = shadowTargetsSupplier.get();
				samplers.addTextureSampler(new TextureBinding("shadowtex" + i, () -> targets.getDepthTextureView(index), () -> GlSampler.NEAREST), true, true,
						"shadowtex" + i, i == 0 ? "shadow" : "watershadow");
				samplers.addTextureSampler(new TextureBinding("shadowcolor" + i, () -> targets.getColorTextureView(index), () -> GlSampler.NEAREST), true, true,
						"shadowcolor" + i, i == 0 ? "shadowcolor" : "shadowcolor1");
			}
		}
	}

	/** A program's blend per draw buffer: the pack's blend for it, else its per-buffer one, else the default. */
	static List<BlendMode> blends(ProgramSource source, int[] drawBuffers, BlendMode fallback) {
		var directives = source.getDirectives();
		var blend = directives.getBlendModeOverride().map(BlendMode.Override::blendMode).orElse(fallback);
		var blends = new ArrayList<>(Collections.nCopies(drawBuffers.length, blend));
		for (var buffer : directives.getBufferBlendOverrides()) {
			for (int i = 0; i < drawBuffers.length; i++) {
				if (drawBuffers[i] == buffer.index()) {
					blends.set(i, buffer.blendMode());
				}
			}
		}
		return blends;
	}

	private static void addFrameUniforms(DynamicUniformHolder holder) {
		var state = CapturedRenderingState.INSTANCE;
		var frame = UniformUpdateFrequency.PER_FRAME;
		var main = Minecraft.getInstance().gameRenderer.mainRenderTarget();
		holder.uniformMatrix(frame, "gbufferModelView", state::getGbufferModelView)
				.uniformMatrix(frame, "gbufferProjection", state::getGbufferProjection)
				.uniformMatrix(frame, "gbufferModelViewInverse", () -> state.getGbufferModelView().invert(new Matrix4f()))
				.uniformMatrix(frame, "gbufferProjectionInverse", () -> state.getGbufferProjection().invert(new Matrix4f()))
				.uniformMatrix(frame, "shadowModelView", () -> ShadowRenderer.MODEL_VIEW)
				.uniformMatrix(frame, "shadowProjection", () -> ShadowRenderer.PROJECTION)
				.uniformMatrix(UniformUpdateFrequency.CUSTOM, "modelViewMatrix",
						() -> ShadowRenderingState.areShadowsCurrentlyBeingRendered() ? ShadowRenderer.MODEL_VIEW : state.getGbufferModelView())
				.uniformMatrix(UniformUpdateFrequency.CUSTOM, "projectionMatrix",
						() -> ShadowRenderingState.areShadowsCurrentlyBeingRendered() ? ShadowRenderer.PROJECTION : state.getGbufferProjection())
				.uniform3f(frame, "cameraPosition", () -> new Vector3f().set(state.getCameraPosition()))
				.uniform3f(frame, "sunPosition", () -> state.getGbufferModelView().transformDirection(new Vector3f(ShadowRenderer.SUN).mul(100.0F)))
				.uniform1f(frame, "viewWidth", () -> main.width)
				.uniform1f(frame, "viewHeight", () -> main.height)
				.uniform1f(frame, "near", () -> 0.05)
				.uniform1f(frame, "far", () -> Minecraft.getInstance().gameRenderer.gameRenderState().optionsRenderState.renderDistance * 16.0)
				.uniform1f(frame, "frameTimeCounter", SystemTimeUniforms::frameTimeCounter);
	}

	/** The frame's start: what was retired runs, the camera is captured, the targets are cleared. */
	public void beginLevelRendering() {
		Iris.getRenderBackend().runRetired();
		SystemTimeUniforms.COUNTER.beginFrame();
		var camera = Minecraft.getInstance().gameRenderer.gameRenderState().levelRenderState.cameraRenderState;
		CapturedRenderingState.INSTANCE.setCamera(camera.viewRotation, camera.pos);
		ShadowRenderer.setupCamera();
		renderTargets.clear();
		shadowTargetsSupplier.get().clear();
	}

	/** The frame's terrain: the shadow map, opaque terrain, depthtex1, then translucent terrain. */
	public void renderTerrain(ChunkSectionsToRender sections) {
		// Sodium's sections are not drawn here, but the shadow pass runs for them too.
		var draws = sections instanceof ChunkSectionsToRender.DrawSeparate separate ? separate : null;
		if (draws != null) {
			RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS).ensureStorage(Math.max(6, draws.maxIndicesRequired));
		}
		var shadow = worldPrograms.get(ProgramId.ShadowSolid);
		if (shadow != null) {
			ShadowRenderer.render(() -> {
				if (draws != null) {
					shadow.draw(draws, ChunkSectionLayer.SOLID);
					shadow.draw(draws, ChunkSectionLayer.TRANSLUCENT);
				}
			});
			shadowTargetsSupplier.get().copyDepth();
		}
		if (draws != null && worldPrograms.containsKey(ProgramId.TerrainSolid)) {
			worldPrograms.get(ProgramId.TerrainSolid).draw(draws, ChunkSectionLayer.SOLID);
		}
		// Sodium's opaque sections are drawn by now too.
		renderTargets.copyPreTranslucentDepth();
		if (draws != null && worldPrograms.containsKey(ProgramId.Water)) {
			worldPrograms.get(ProgramId.Water).draw(draws, ChunkSectionLayer.TRANSLUCENT);
		}
	}

	/** The frame's end: the composites, then final onto the game's main target. */
	public void finishLevelRendering() {
		compositeRenderer.renderAll();
		var level = Minecraft.getInstance().level;
		finalPass.draw(List.of(Minecraft.getInstance().gameRenderer.mainRenderTarget().getColorTextureView()), new ViewportData(1.0F, 0.0F, 0.0F),
				level == null ? 0 : level.getGameTime(), SystemTimeUniforms.COUNTER.getAsInt());
	}

	/** Frees the pack's programs, targets and buffers. */
	public void destroy() {
		worldPrograms.values().forEach(WorldProgram::close);
		compositeRenderer.destroy();
		finalPass.destroy();
		storage.destroy();
		var backend = Iris.getRenderBackend();
		backend.retire(renderTargets::destroy);
		backend.retire(shadowTargetsSupplier.get()::destroy);
	}

	/** A loaded pack: its name, folder and shaders.properties. */
	public record Pack(String name, Path root, Properties properties) {
	}

	/** A gbuffers or shadow program drawing the game's chunk sections (block vertices, the section's offset as chunkOffset). */
	private final class WorldProgram {
		private final String name;
		private final BlendMode blend;
		private final BufferUniformHolder uniforms;
		private final RenderFramebuffer framebuffer;
		private final GraphicsShader shader;
		private final GpuBuffer zero;
		private final GraphicsPipeline pipeline;
		private GpuBufferSlice section;

		WorldProgram(ProgramSource source, ProgramId id, boolean shadow) {
			name = source.getName();
			var sources = WorldShaderTransformer.patchMatrices(source.getSources());
			var layout = VulkanShaderPatcher.discover(sources).layout();
			uniforms = new BufferUniformHolder(layout);
			uniforms.useFrameUniforms(FRAME_UNIFORMS);
			CommonUniforms.addDynamicUniforms(uniforms, FogMode.PER_VERTEX);
			var resources = new ProgramResources(packSamplers, layout);
			resources.addStorageBuffers(storage);
			resources.setUniformBuffers(() -> section == null ? Map.of() : Map.of(ShaderResourceLayout.CHUNK_BLOCK, List.of(section)));
			var minecraft = Minecraft.getInstance();
			resources.setExternalBindings(unit -> switch (unit) {
				case 0 -> new TextureBinding("gtexture", () -> minecraft.getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS).getTextureView(),
						() -> GlSampler.NEAREST);
				case 1 -> new TextureBinding("overlay", () -> minecraft.gameRenderer.overlayTexture().getTextureView(), () -> GlSampler.NEAREST);
				default -> new TextureBinding("lightmap", minecraft.gameRenderer::lightmap, () -> GlSampler.LINEAR);
			});
			addGbufferOrShadowSamplers(resources, resources, ImmutableSet::of, shadow, true, true, true);
			resources.finish();
			var drawBuffers = source.getDirectives().getDrawBuffers();
			var plan = new ColorAttachmentPlan.Builder().program(name, drawBuffers, Set.of())
					.build(RenderSystem.getDevice().getDeviceInfo().limits().maxColorAttachments());
			var output = plan.program(name);
			framebuffer = shadow ? shadowTargetsSupplier.get().createMergedFramebuffer(plan) : renderTargets.createMergedFramebuffer(plan, true);
			var backend = Iris.getRenderBackend();
			shader = backend.createGraphicsShader(name, TransformPatcher.patchProgram(name, sources, resources, uniforms, output), resources, uniforms);
			uniforms.resolveLayout(shader.getSource().layout());
			var formats = List.of(RenderPipelines.BLOCK);
			var attributes = WorldShaderTransformer.attributes(shader.getSource().sources().get(PatchShaderType.VERTEX), formats);
			zero = attributes.stream().anyMatch(attribute -> attribute.binding() == formats.size()) ? backend.createStorageBuffer(name + " zero", 32, null) : null;
			var vanilla = RenderPipeline.builder().withLocation(Identifier.fromNamespaceAndPath("iris", name))
					.withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true)).withCull(!shadow).withVertexBinding(0, RenderPipelines.BLOCK).build();
			var defaultBlend = id.getBlendModeOverride();
			blend = source.getDirectives().getBlendModeOverride().map(BlendMode.Override::blendMode).orElse(defaultBlend == null ? null : defaultBlend.blendMode());
			pipeline = shader.createPipeline(new PipelineState(new FramebufferDescription(framebuffer.getColorViews().stream().map(view -> view.texture().getFormat()).toList(),
					GpuFormat.D32_FLOAT), output.remapBlends(blends(source, drawBuffers, blend)), attributes, 0, vanilla, shadow, zero, formats));
		}

		/** Draws the layer's sections, each with its ChunkSection block. */
		void draw(ChunkSectionsToRender.DrawSeparate draws, ChunkSectionLayer layer) {
			var list = draws.drawsPerLayer.getOrDefault(layer, List.of());
			if (list.isEmpty()) {
				return;
			}
			RenderPass capture = (RenderPass) Proxy.newProxyInstance(RenderPass.class.getClassLoader(), new Class<?>[] {RenderPass.class}, (proxy, method, args) -> {
				if (method.getName().equals("setUniform") && args.length == 2 && args[1] instanceof GpuBufferSlice slice) {
					section = slice;
				}
				return null;
			});
			var first = framebuffer.getColorViews().isEmpty() ? framebuffer.getDepthView() : framebuffer.getColorViews().getFirst();
			var level = Minecraft.getInstance().level;
			CapturedRenderingState.INSTANCE.setBlendMode(blend);
			uniforms.update(level == null ? 0 : level.getGameTime(), SystemTimeUniforms.COUNTER.getAsInt());
			try (var pass = Iris.getRenderBackend().createRenderPass(name, pipeline.framebuffer(), framebuffer.getColorViews(), framebuffer.getDepthView(),
					new Vector2i(first.getWidth(0), first.getHeight(0)))) {
				pass.setIndexBuffer(RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS).getBuffer(), IndexType.INT);
				pass.bindPipeline(pipeline);
				for (var draw : list) {
					draw.uniformUploader().accept(draws.chunkSectionInfos, capture);
					pass.setVertexBuffer(0, draw.vertexBuffer().slice());
					pass.drawIndexed(draw.indexCount(), 1, 0, 0, 0);
				}
			}
		}

		void close() {
			var backend = Iris.getRenderBackend();
			backend.retire(pipeline::close);
			backend.retire(shader::close);
			if (zero != null) {
				backend.retire(zero::close);
			}
		}
	}
}
