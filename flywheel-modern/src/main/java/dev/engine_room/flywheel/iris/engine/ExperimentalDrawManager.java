/*
 * Draws instanced guest geometry through shader pack programs. It uses either one direct indexed
 * draw per mesh or batched indirect draws fed by GPU culling. initialize registers one draw per
 * model mesh, and prepare uploads instance, mesh, matrix and light data, prunes empty instancers
 * and re-sorts the shared draw list. draw and renderOit then record passes over that list. The
 * list order is shared by record's batching, the culling command offsets and the per-index embed
 * uniforms, and commonBuffers needs the light buffers, so prepare must run before any draw in a
 * frame.
 */
package dev.engine_room.flywheel.iris.engine;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.textures.FilterMode;

import dev.engine_room.flywheel.api.backend.Engine;
import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.material.Material;
import dev.engine_room.flywheel.api.material.Transparency;
import dev.engine_room.flywheel.backend.engine.AbstractInstancer;
import dev.engine_room.flywheel.backend.engine.BerTranslucentCapture;
import dev.engine_room.flywheel.backend.engine.CommonCrumbling;
import dev.engine_room.flywheel.backend.engine.DrawManager;
import dev.engine_room.flywheel.backend.engine.GroupKey;
import dev.engine_room.flywheel.backend.engine.InstancerKey;
import dev.engine_room.flywheel.backend.engine.LightStorage;
import dev.engine_room.flywheel.backend.engine.MaterialEncoder;
import dev.engine_room.flywheel.backend.engine.MaterialRenderState;
import dev.engine_room.flywheel.backend.engine.MaterialSamplers;
import dev.engine_room.flywheel.backend.engine.MeshPool;
import dev.engine_room.flywheel.backend.engine.OitTransparency;
import dev.engine_room.flywheel.backend.engine.RenderPassUniforms;
import dev.engine_room.flywheel.backend.engine.SodiumTerrainOitReplay;
import dev.engine_room.flywheel.backend.engine.embed.EmbeddedEnvironment;
import dev.engine_room.flywheel.backend.engine.embed.EnvironmentStorage;
import dev.engine_room.flywheel.backend.engine.embed.TaggedEnvironment;
import dev.engine_room.flywheel.backend.engine.instancing.InstancedDraw;
import dev.engine_room.flywheel.impl.BackendManagerImpl;
import dev.engine_room.flywheel.iris.compile.ExperimentalOit;
import dev.engine_room.flywheel.iris.compile.ExperimentalPipelines;
import dev.engine_room.flywheel.iris.compile.OitPass;
import dev.engine_room.flywheel.iris.compile.PackRole;
import dev.engine_room.flywheel.iris.experimental.IndirectCommands;
import dev.engine_room.flywheel.lib.material.SimpleMaterial;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.backend.IrisRenderPass;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.shaderpack.programs.ProgramFallbackResolver;
import net.irisshaders.iris.shaderpack.programs.ProgramSet;
import net.irisshaders.iris.shadows.ShadowRenderer;
import net.irisshaders.iris.targets.WorldRenderTargets;
import net.irisshaders.iris.uniforms.CapturedRenderingState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.lwjgl.system.MemoryUtil;

/**
 * The experimental draw manager.
 * It owns the mesh and shared instance pool, the instancer to draw call mappings,
 * the light buffers and view-dependent culling.
 */
public final class ExperimentalDrawManager extends DrawManager<ExperimentalInstancer<?>> {
	/**
	 * Shared vertex, extras and index storage; every draw's mesh is allocated here and every pass
	 * binds these same three buffers.
	 */
	private final MeshPool meshes = new MeshPool();
	/**
	 * Handed to the mesh pool in the constructor; when its block ids change, prepare invalidates
	 * the cached extras before flushing.
	 */
	private final GuestVertexExtras extras = new GuestVertexExtras();
	/**
	 * Per-frame origin and ambient state is set in prepare; it also produces the per-draw material
	 * and embed slices bound in record and renderCrumbling.
	 */
	private final RenderPassUniforms uniforms = new RenderPassUniforms();
	/**
	 * Only consulted in indirect mode, where it fills the visible and command buffers indexed in
	 * the same order as draws.
	 */
	private final ExperimentalCulling culling = new ExperimentalCulling();
	/**
	 * Instance storage shared by every instancer this manager creates; its buffer is bound as
	 * InstanceBuffer for normal passes.
	 */
	private final ExperimentalInstanceArena arena = new ExperimentalInstanceArena();
	/**
	 * Draws of all live instancers; re-sorted only when dirty, and its indices double as command
	 * and embed-uniform indices.
	 */
	private final List<InstancedDraw> draws = new ArrayList<>();
	/**
	 * Copy of the view from the last prepare, used by renderOit and renderCrumbling, which receive
	 * no view of their own.
	 */
	private final Matrix4f mainView = new Matrix4f();
	/**
	 * Cache from a base material to its crumbling variant, filled lazily and never cleared.
	 */
	private final Map<Material, Material> crumblingMaterials = new HashMap<>();
	private final boolean indirect;
	/**
	 * Pipeline whose pack flags were last read; updatePack compares it by identity.
	 */
	private IrisRenderingPipeline owner;
	private boolean deferredEmissive;
	private boolean nativeGlint;
	/**
	 * The three storage buffers below only grow; a replaced buffer is retired through the render
	 * backend rather than closed at once.
	 */
	private GpuBuffer lightSections;
	private GpuBuffer lightLut;
	private GpuBuffer matrices;
	/**
	 * Set when draws are added or removed, so the next prepare re-sorts and recomputes
	 * hasOrderIndependent.
	 */
	private boolean dirty;
	/**
	 * Whether any draw is order-independent; refreshed only during a re-sort, and
	 * renderTranslucent skips the OIT path when it is false and no terrain is given.
	 */
	private boolean hasOrderIndependent;

	public ExperimentalDrawManager(boolean indirect) {
		this.indirect = indirect;
		// Reads the pack flags up front so translucency decisions are valid before the first
		// frame; this needs an active Iris pipeline.
		updatePack();
		meshes.extras(extras);
	}

	/**
	 * These three transparencies get the ADDITIVE role, are never drawn into shadows, and count as
	 * translucent only when the pack does not defer emissives.
	 */
	private static boolean emissive(Material material) {
		return material.transparency() == Transparency.ADDITIVE ||
				material.transparency() == Transparency.LIGHTNING ||
				material.transparency() == Transparency.ORDER_INDEPENDENT_ADDITIVE;
	}

	/**
	 * The identity check means the pack and program flags are re-read only after the pipeline
	 * changes, not every frame.
	 */
	private void updatePack() {
		IrisRenderingPipeline pipeline = (IrisRenderingPipeline) Iris.getPipelineManager().getPipelineNullable();
		if (owner == pipeline)
			return;

		owner = pipeline;
		deferredEmissive = ((dev.engine_room.flywheel.iris.experimental.PackFiles) (Object) pipeline.pack).flywheel$deferredEmissive();
		ProgramSet programs = ((ProgramFallbackResolver) pipeline.resolver).programs;
		nativeGlint = ((dev.engine_room.flywheel.iris.experimental.PackPrograms) (Object) programs).flywheel$nativeGlint();
	}

	@Override
	protected <I extends Instance> ExperimentalInstancer<I> create(InstancerKey<I> key) {
		// Each instancer gets a Recreate handle back to this manager and allocates from the shared
		// arena.
		return new ExperimentalInstancer<>(key, new AbstractInstancer.Recreate<>(key, this), arena);
	}

	@Override
	protected <I extends Instance> void initialize(InstancerKey<I> key, ExperimentalInstancer<?> instancer) {
		// One InstancedDraw is made per mesh of the model, with its position i kept as
		// indexOfMeshInModel for sorting.
		var model = key.model();
		// Indirect guest programs read every registered type.
		dev.engine_room.flywheel.lib.util.ShaderWarmupRegistry.register(key.type());
		for (int i = 0; i < model.meshes().size(); i++) {
			var entry = model.meshes().get(i);
			// Looks up the material's texture now so it is loaded before draw time.
			Minecraft.getInstance().getTextureManager().getTexture(entry.material().texture());
			var draw = new InstancedDraw(instancer, meshes.alloc(entry.mesh()),
					new GroupKey(key.type(), key.environment()), entry.material(), key.bias(), i,
					GuestDrawTags.of(key.environment(), model, entry.material(), entry.mesh()));
			draws.add(draw);
			instancer.addDrawCall(draw);
		}
		// Forces the next prepare to re-sort and recompute the order-independent flag.
		dirty = true;
	}

	@Override
	public void render(LightStorage light, EnvironmentStorage environments, Matrix4fc view, Vec3i origin, boolean ambient) {
		// Default path: upload, then one opaque pass that includes both entities and block
		// entities.
		prepare(light, environments, view, origin, ambient);
		draw(view, false, false, true, true);
	}

	/**
	 * Upload this frame's instance, mesh, matrix and light data.
	 */
	void prepare(LightStorage light, EnvironmentStorage environments, Matrix4fc view, Vec3i origin, boolean ambient) {
		// Done first so deferredEmissive and nativeGlint match the current pack before any draw is
		// classified.
		updatePack();
		super.render(light, environments, view, origin, ambient);
		mainView.set(view);
		uniforms.beginFrame(origin, ambient);
		// Instancers with no instances are dropped from culling and deleted; the rest refresh
		// their instance data.
		instancers.values().removeIf(instancer -> {
			if (instancer.instanceCount() == 0) {
				culling.remove(instancer);
				instancer.delete();
				return true;
			}

			instancer.updateBuffer();
			if (!indirect) {
				// In direct mode the range slice later bound as _FlwGuestInstanceRange is filled
				// here with offset 0.
				instancer.range(0);
			}
			return false;
		});
		// OR-assigned so a pending dirty flag from initialize is kept even when nothing is
		// removed.
		dirty |= draws.removeIf(InstancedDraw::deleted);
		if (dirty) {
			// For example, two draws with bias 0 and mesh indices 1 and 0 sort index 0 first;
			// equal keys fall back to the material comparator, which puts equal materials next to
			// each other so record can batch them.
			draws.sort(Comparator.comparingInt(InstancedDraw::bias)
					.thenComparingInt(InstancedDraw::indexOfMeshInModel)
					.thenComparing(InstancedDraw::material, MaterialRenderState.COMPARATOR));
			dirty = false;
			hasOrderIndependent = draws.stream().anyMatch(draw -> GuestDrawManager.orderIndependent(draw.material(), draw.tags() == null ? 0 : draw.tags().drawTag()));
		}
		if (extras.blockIdsChanged()) {
			// Block ids changed, so the cached vertex extras are stale.
			meshes.invalidateExtras();
		}
		meshes.flush();

		// The whole arena capacity is copied, not just the used part, so a shader may index any
		// slot; e.g. capacity rising from 4096 to 8192 bytes replaces the buffer, while a later
		// drop to 2048 keeps it.
		if (indirect) {
			// Copy the whole capacity of the matrix arena each frame.
			long bytes = environments.arena.byteCapacity();
			if (matrices == null || matrices.size() < bytes) {
				if (matrices != null) {
					Iris.getRenderBackend().retire(matrices::close);
				}
				matrices = Iris.getRenderBackend().createStorageBuffer("flywheel guest environment matrices", bytes, null);
			}
			RenderSystem.getDevice().createCommandEncoder()
					.writeToBuffer(matrices.slice(0, bytes), MemoryUtil.memByteBuffer(environments.arena.indexToPointer(0), Math.toIntExact(bytes)));
		}
		uploadLight(light);
	}

	private void uploadLight(LightStorage light) {
		// Floors the size at 4 bytes so a buffer exists even with no section data, e.g. 0 bytes of
		// data still yields a 4-byte buffer.
		int bytes = Math.max(4, light.sectionDataBytes());
		boolean grew = lightSections == null || lightSections.size() < bytes;
		if (grew) {
			if (lightSections != null) {
				Iris.getRenderBackend().retire(lightSections::close);
			}
			lightSections = Iris.getRenderBackend().createStorageBuffer("flywheel guest light sections", bytes, null);
		}

		var encoder = RenderSystem.getDevice().createCommandEncoder();
		// Uploads only when there is data and either the buffer is new or sections changed, then
		// clears the change flag so unchanged frames skip the copy.
		if (light.sectionDataBytes() > 0 && (grew || light.hasSectionChanges())) {
			encoder.writeToBuffer(lightSections.slice(0, light.sectionDataBytes()),
					MemoryUtil.memByteBuffer(light.sectionDataPointer(), light.sectionDataBytes()));
			light.clearSectionChanges();
		} else if (grew) {
			// A new buffer with no section data is filled from a fresh direct buffer, which Java
			// zero-initialises.
			encoder.writeToBuffer(lightSections.slice(), ByteBuffer.allocateDirect(bytes));
		}
		// Called every frame, so the rebuild flag is cleared even on the first frame when lightLut
		// is still null.
		boolean lutChanged = light.checkNeedsLutRebuildAndClear();
		if (lightLut == null || lutChanged) {
			var lut = light.createLut();
			// Packs each entry as a 4-byte int in native order, e.g. 3 entries give 12 bytes; an
			// empty table still gets 4 zero bytes.
			var data = ByteBuffer.allocateDirect(Math.max(4, lut.size() * 4)).order(ByteOrder.nativeOrder());
			for (int i = 0; i < lut.size(); i++) {
				data.putInt(lut.getInt(i));
			}
			data.position(0);
			if (lightLut != null) {
				Iris.getRenderBackend().retire(lightLut::close);
			}
			// The lookup buffer is recreated at the exact new size on every change rather than
			// reused.
			lightLut = Iris.getRenderBackend().createStorageBuffer("flywheel guest light lookup", data.remaining(), null);
			encoder.writeToBuffer(lightLut.slice(), data);
		}
	}

	private boolean prepareDraw(Matrix4fc view, boolean shadow) {
		// Nothing can be drawn until at least one draw exists and the mesh pool has produced a
		// vertex buffer.
		if (draws.isEmpty() || meshes.vertexBuffer() == null)
			return false;
		var projection = shadow ? ShadowRenderer.PROJECTION : CapturedRenderingState.INSTANCE.getGbufferProjection();
		if (indirect) {
			// Culling uses projection times view, taken from the shadow projection or Iris's
			// captured gbuffer projection; direct mode skips culling.
			var viewProjection = new Matrix4f(projection).mul(view);
			culling.cull(instancers.values(), draws, viewProjection);
		}
		return true;
	}

	void draw(Matrix4fc view, boolean shadow, boolean translucent, boolean entities, boolean blockEntities) {
		// Translucent requests go through the OIT-aware path with no captured terrain.
		if (translucent) {
			renderTranslucent(view, shadow, entities, blockEntities, null);
		} else if (prepareDraw(view, shadow)) {
			record(view, shadow, false, entities, blockEntities, null, 0);
		}
	}

	/**
	 * Draw translucent instances, compositing order-independent ones together with the captured
	 * terrain wavelets when OIT is available. Returns whether the captured terrain was drawn.
	 */
	private boolean renderTranslucent(Matrix4fc view, boolean shadow, boolean entities, boolean blockEntities, ExperimentalTerrainDispatcher terrain) {
		// Selection values passed to record: 0 takes every matching draw, 1 only
		// non-order-independent ones, 2 only order-independent ones.
		var visuals = prepareDraw(view, shadow);
		if (!visuals && terrain == null)
			return false;
		// With no order-independent draws and no terrain, one ordinary translucent pass is enough.
		if (!hasOrderIndependent && terrain == null) {
			if (visuals)
				record(view, shadow, true, entities, blockEntities, null, 0);
			return false;
		}
		var parent = (IrisRenderingPipeline) Iris.getPipelineManager().getPipelineNullable();
		var oit = ExperimentalOit.get(parent, shadow);
		// Without OIT resources for this pipeline, order-independent draws fall back to ordinary
		// blending in the single pass and terrain is drawn through drawCaptured.
		if (oit == null) {
			if (visuals)
				record(view, shadow, true, entities, blockEntities, null, 0);
			return terrain != null && terrain.drawCaptured();
		}

		// Ordinary translucent draws go first, then each OIT pass draws both the order-independent
		// instances and the terrain wavelets before composite merges them.
		if (visuals)
			record(view, shadow, true, entities, blockEntities, null, 1);
		oit.prepare();
		for (var pass : OitPass.values()) {
			// The COEFFICIENTS pass is skipped when the OIT state has no coefficients.
			if (pass != OitPass.COEFFICIENTS || oit.hasCoefficients()) {
				if (visuals)
					record(view, shadow, true, entities, blockEntities, pass, 2);
				if (terrain != null)
					terrain.drawWavelet(pass);
			}
		}
		oit.composite();
		return terrain != null;
	}

	private void record(Matrix4fc view, boolean shadow, boolean translucent, boolean entities, boolean blockEntities, OitPass oitPass, int selection) {
		var phase = shadow ? WorldRenderTargets.Phase.SHADOW : translucent ? WorldRenderTargets.Phase.TRANSLUCENT : WorldRenderTargets.Phase.OPAQUE;
		// Resolves the program of every accepted draw before any pass is opened, so all program
		// lookups happen outside the recording loop.
		for (var draw : draws) {
			if (!accept(draw, shadow, translucent, entities, blockEntities, selection))
				continue;

			program(draw, shadow, phase, oitPass);
		}
		// One map serves all draws; per-draw entries are overwritten on each iteration before
		// binding.
		var buffers = commonBuffers(view);
		buffers.put("InstanceBuffer", List.of(arena.buffer().slice()));
		if (indirect) {
			buffers.put("TargetBuffer", List.of(culling.visible().slice()));
			buffers.put("DrawBuffer", List.of(culling.commands().slice()));
			buffers.put("MatrixBuffer", List.of(matrices.slice()));
		}

		IrisRenderPass pass = null;
		ExperimentalPipelines.Program active = null;
		try {
			for (int index = 0; index < draws.size(); index++) {
				var draw = draws.get(index);
				if (!accept(draw, shadow, translucent, entities, blockEntities, selection))
					continue;

				var program = program(draw, shadow, phase, oitPass);
				// Batch following accepted draws with the same program and material into one indirect call.
				int end = index + 1;
				if (indirect) {
					while (end < draws.size() && accept(draws.get(end), shadow, translucent, entities, blockEntities, selection)
							&& program(draws.get(end), shadow, phase, oitPass) == program
							&& MaterialRenderState.COMPARATOR.compare(draw.material(), draws.get(end).material()) == 0)
						end++;
				}

				// A pass is reopened only when the program changes, and the pool's vertex, extras
				// and index buffers are rebound each time.
				if (program != active) {
					if (pass != null)
						pass.close();
					pass = program.open();
					active = program;
					pass.setVertexBuffer(0, meshes.vertexBuffer().slice());
					pass.setVertexBuffer(1, meshes.extrasBuffer().slice());
					pass.setIndexBuffer(meshes.indexBuffer(), IndexType.INT);
				}

				var instancer = (ExperimentalInstancer<?>) draw.instancer();
				if (indirect) {
					// In indirect mode the embed uniform is chosen by the batch's first draw
					// index; in direct mode the instancer's range slice is bound instead.
					buffers.put("_FlwEmbedDraw", List.of(uniforms.embedDraw(index)));
				} else {
					buffers.put("_FlwGuestInstanceRange", List.of(instancer.range));
				}
				// Draw tags reach the material uniform only in direct mode.
				buffers.put("_FlwInstanceDraw", List.of(uniforms.material(MaterialEncoder.packProperties(draw.material()), indirect ? null : draw.tags())));
				if (!indirect && instancer.environment instanceof EmbeddedEnvironment embedded) {
					buffers.put("_FlwEmbed", List.of(uniforms.embed(embedded.pose(), embedded.normal())));
				}

				Map<String, Long> texels = Map.of();
				var texture = Minecraft.getInstance().getTextureManager().getTexture(draw.material().texture()).getTextureView();
				program.bind(pass, buffers, texels, texture, MaterialSamplers.get(draw.material()));
				if (indirect) {
					((IndirectCommands) pass).flywheel$drawIndexedIndirect(
							culling.commands().slice((long) index * ExperimentalCulling.COMMAND_BYTES, (long) (end - index) * ExperimentalCulling.COMMAND_BYTES),
							end - index, ExperimentalCulling.COMMAND_BYTES);
				} else {
					pass.drawIndexed(draw.mesh().indexCount(), instancer.instanceCount(), draw.mesh().firstIndex(), draw.mesh().baseVertex(), 0);
				}
				// Skips the draws merged into the batch; in direct mode end is index + 1, so
				// nothing is skipped.
				index = end - 1;
			}
		} finally {
			// Closes the open pass even if binding or drawing throws.
			if (pass != null) {
				pass.close();
			}
		}
	}

	/**
	 * Depends on lightLut and lightSections created by uploadLight, so prepare must have run
	 * first; the shader lights slice is bound under two names.
	 */
	private Map<String, List<GpuBufferSlice>> commonBuffers(Matrix4fc view) {
		var buffers = new HashMap<String, List<GpuBufferSlice>>();
		buffers.put("iris_DynamicTransforms", List.of(RenderSystem.getDynamicUniforms().writeTransform(new Matrix4f(view))));
		buffers.put("iris_Projection", List.of(RenderSystem.getProjectionMatrixBuffer()));
		buffers.put("iris_Fog", List.of(RenderSystem.getShaderFog()));
		buffers.put("iris_Globals", List.of(RenderSystem.getGlobalSettingsUniform().slice()));
		buffers.put("iris_Lighting", List.of(RenderSystem.getShaderLights()));
		buffers.put("Lighting", List.of(RenderSystem.getShaderLights()));
		buffers.put("_FlwLineFrameUniforms", List.of(uniforms.lineFrameSlice()));
		buffers.put("_FlwRenderOrigin", List.of(uniforms.renderOriginSlice()));
		buffers.put("LightLut", List.of(lightLut.slice()));
		buffers.put("LightSections", List.of(lightSections.slice()));
		return buffers;
	}

	private ExperimentalPipelines.Program program(InstancedDraw draw, boolean shadow, WorldRenderTargets.Phase phase, OitPass oitPass) {
		// A draw without tags uses tag 0; role precedence is shadow, then emissive, then
		// translucent, then solid, and forKind adjusts it by the tag's kind.
		int tag = draw.tags() == null ? 0 : draw.tags().drawTag();
		var role = shadow ? PackRole.SHADOW : emissive(draw.material()) ? PackRole.ADDITIVE : translucent(draw) ? PackRole.TRANSLUCENT : PackRole.SOLID;
		return ExperimentalPipelines.get(role.forKind(TaggedEnvironment.kind(tag)), draw.material(), draw.groupKey.instanceType(), draw.instancer().environment instanceof EmbeddedEnvironment, indirect, phase, oitPass);
	}

	private boolean accept(InstancedDraw draw, boolean shadow, boolean translucent, boolean entities, boolean blockEntities, int selection) {
		// Draws with an invalid mesh or an empty instancer are never drawn.
		if (draw.mesh().isInvalid() || draw.instancer().instanceCount() == 0) {
			return false;
		}
		int kind = TaggedEnvironment.kind(draw.tags() == null ? 0 : draw.tags().drawTag());
		// In shadows, entity-tagged draws drop out when entities are off, kind 1 draws when block
		// entities are off, and emissive and glint draws always drop out.
		if (shadow && (!entities && TaggedEnvironment.isEntity(draw.tags() == null ? 0 : draw.tags().drawTag()) || !blockEntities && kind == 1
				|| emissive(draw.material()) || draw.material().transparency() == Transparency.GLINT)) {
			return false;
		}
		var orderIndependent = GuestDrawManager.orderIndependent(draw.material(), draw.tags() == null ? 0 : draw.tags().drawTag());
		if ((selection == 1 && orderIndependent) || (selection == 2 && !orderIndependent)) {
			return false;
		}
		// Lastly the draw's own translucency must match the requested pass.
		return translucent(draw) == translucent;
	}

	private boolean translucent(InstancedDraw draw) {
		var transparency = draw.material().transparency();
		int kind = TaggedEnvironment.kind(draw.tags() == null ? 0 : draw.tags().drawTag());
		// Emissive draws are translucent only when the pack does not defer emissives.
		if (emissive(draw.material())) {
			return !deferredEmissive;
		}
		// Order-independent, translucent and alpha-replace materials count, as does glint when the
		// pack has native glint, plus tag kinds 7 and 8.
		return OitTransparency.orderIndependent(draw.material()) || transparency == Transparency.TRANSLUCENT || transparency == Transparency.TRANSLUCENT_ALPHA_REPLACE
				|| transparency == Transparency.GLINT && nativeGlint || kind == 7 || kind == 8;
	}

	public boolean renderOit(LightStorage light, EnvironmentStorage environments, ChunkSectionsToRender chunks, BerTranslucentCapture ber, SodiumTerrainOitReplay terrain) {
		// Uses the view stored by prepare; only a terrain replay of type
		// ExperimentalTerrainDispatcher is passed on, and the other arguments are unused.
		return renderTranslucent(mainView, false, true, true, terrain instanceof ExperimentalTerrainDispatcher captured ? captured : null);
	}

	public boolean isShaderPackGuest() {
		return true;
	}

	public void renderCrumbling(List<Engine.CrumblingBlock> blocks) {
		// Nothing is drawn before the mesh pool has a vertex buffer.
		if (meshes.vertexBuffer() == null) {
			return;
		}
		var toRender = doCrumblingSort(blocks, state -> state instanceof ExperimentalInstancer<?> instancer ? instancer : null);
		var buffers = commonBuffers(mainView);
		for (var progressGroups : toRender.values()) {
			for (var progress : progressGroups.int2ObjectEntrySet()) {
				// The progress key picks the crack texture, e.g. progress 3 loads
				// destroy_stage_3.png.
				var crack = Minecraft.getInstance().getTextureManager().getTexture(Identifier.withDefaultNamespace("textures/block/destroy_stage_" + progress.getIntKey() + ".png")).getTextureView();
				for (var pair : progress.getValue()) {
					var instancer = (ExperimentalInstancer<?>) pair.getFirst();
					// Refreshes instance data here because this path uses the instancer's own
					// texels, not the shared arena.
					instancer.updateBuffer();
					for (var draw : instancer.draws()) {
						// OIT draws leave no depth, so the EQUAL-depth decal has nothing to lie on.
						if (draw.mesh().isInvalid() || GuestDrawManager.orderIndependent(draw.material(), draw.tags() == null ? 0 : draw.tags().drawTag())) {
							continue;
						}
						var material = crumblingMaterials.computeIfAbsent(draw.material(), base -> {
							var builder = SimpleMaterial.builder();
							CommonCrumbling.applyCrumblingProperties(builder, base);
							return builder.build();
						});
						// Crumbling always uses the DAMAGED role in direct, opaque mode, whatever
						// the manager's indirect setting.
						var program = ExperimentalPipelines.get(PackRole.DAMAGED, material, instancer.type, instancer.environment instanceof EmbeddedEnvironment, false, WorldRenderTargets.Phase.OPAQUE);
						buffers.put("InstanceBuffer", List.of(instancer.instanceTexels().slice()));
						instancer.range(0);
						buffers.put("_FlwGuestInstanceRange", List.of(instancer.range));
						buffers.put("_FlwInstanceDraw", List.of(uniforms.material(MaterialEncoder.packProperties(material), draw.tags())));
						if (instancer.environment instanceof EmbeddedEnvironment embedded) {
							buffers.put("_FlwEmbed", List.of(uniforms.embed(embedded.pose(), embedded.normal())));
						}
						program.crumblingTexture(crack);
						try (var pass = program.open()) {
							pass.setVertexBuffer(0, meshes.vertexBuffer().slice());
							pass.setVertexBuffer(1, meshes.extrasBuffer().slice());
							pass.setIndexBuffer(meshes.indexBuffer(), IndexType.INT);
							program.bind(pass, buffers, Map.of(), crack, RenderSystem.getSamplerCache().getRepeat(FilterMode.NEAREST));
							// Draws exactly one instance, using the crumbling block's instance
							// index as the base instance.
							pass.drawIndexed(draw.mesh().indexCount(), 1, draw.mesh().firstIndex(), draw.mesh().baseVertex(), pair.getSecond().index);
						}
					}
				}
			}
		}
	}

	public void triggerFallback() {
		BackendManagerImpl.reselect();
	}

	@Override
	public MeshPool meshPool() {
		return meshes;
	}

	@Override
	public void delete() {
		// Instancers are deleted before the shared arena and mesh pool are closed; GPU buffers are
		// retired through the backend rather than closed immediately.
		instancers.values().forEach(ExperimentalInstancer::delete);
		draws.clear();
		culling.close();
		arena.close();
		uniforms.delete();
		meshes.delete();
		if (lightSections != null) {
			Iris.getRenderBackend().retire(lightSections::close);
		}
		if (lightLut != null) {
			Iris.getRenderBackend().retire(lightLut::close);
		}
		if (matrices != null) {
			Iris.getRenderBackend().retire(matrices::close);
		}
		super.delete();
	}
}
