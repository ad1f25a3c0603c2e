/*
 * Keeps one InstancedDraw per mesh of each instancer's model, with the meshes allocated from a
 * shared MeshPool, and issues each draw as an indexed instanced call. initialize adds draws and
 * marks the list dirty. render uploads the instancers, drops the empty instancers and the deleted
 * draws, sorts again when dirty, flushes the mesh pool, writes the view transform, and draws the
 * opaque materials into the main target. renderOit and renderCrumbling draw with the meshes and
 * the transform from the latest render, so in a frame they come after it.
 */
package dev.engine_room.flywheel.backend.engine.instancing;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.textures.FilterMode;

import dev.engine_room.flywheel.api.backend.Engine;
import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.material.Material;
import dev.engine_room.flywheel.api.material.Transparency;
import dev.engine_room.flywheel.backend.compile.InstancingPrograms;
import dev.engine_room.flywheel.backend.engine.AbstractInstancer;
import dev.engine_room.flywheel.backend.engine.CommonCrumbling;
import dev.engine_room.flywheel.backend.engine.DrawManager;
import dev.engine_room.flywheel.backend.engine.GroupKey;
import dev.engine_room.flywheel.backend.engine.InstancerKey;
import dev.engine_room.flywheel.backend.engine.LightStorage;
import dev.engine_room.flywheel.backend.engine.MaterialRenderState;
import dev.engine_room.flywheel.backend.engine.MaterialSamplers;
import dev.engine_room.flywheel.backend.engine.MeshPool;
import dev.engine_room.flywheel.backend.engine.OitTransparency;
import dev.engine_room.flywheel.backend.engine.embed.EnvironmentStorage;
import dev.engine_room.flywheel.lib.material.SimpleMaterial;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.oit.OitStage;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.jspecify.annotations.Nullable;

/**
 * Draws each instancer's meshes with one instanced call per mesh: opaque materials after the
 * solid pass, translucent ones (order-independent, alpha-blended) in the OIT stages it is asked
 * to draw, the additive ones among them in the emission stage only.
 */
public final class InstancedDrawManager extends DrawManager<InstancedInstancer<?>> {
	/**
	 * Supplies the pipeline for each combination of instance type, material, OIT stage (null
	 * outside OIT) and crumbling flag.
	 */
	private final InstancingPrograms programs;
	private final MeshPool meshes = new MeshPool();
	/**
	 * Kept sorted by bias and then by material state whenever dirty is set; dirty is cleared after
	 * each sort.
	 */
	private final List<InstancedDraw> draws = new ArrayList<>();
	/**
	 * Written by each render and set on every draw call; it stays null until the first render.
	 */
	private @Nullable GpuBufferSlice transform;
	private boolean dirty;

	public InstancedDrawManager(InstancingPrograms programs) {
		this.programs = programs;
	}

	/**
	 * Whether a material is drawn in the OIT stages.
	 */
	public static boolean translucent(Material material) {
		// True for order-independent materials and for the two translucent transparencies; every
		// other material is opaque here and is drawn in render.
		var transparency = material.transparency();
		return OitTransparency.orderIndependent(material) || transparency == Transparency.TRANSLUCENT || transparency == Transparency.TRANSLUCENT_ALPHA_REPLACE;
	}

	@Override
	protected <I extends Instance> InstancedInstancer<I> create(InstancerKey<I> key) {
		return new InstancedInstancer<>(key, new AbstractInstancer.Recreate<>(key, this));
	}

	@Override
	protected <I extends Instance> void initialize(InstancerKey<I> key, InstancedInstancer<?> instancer) {
		// Each mesh of the model gets a draw with its position i in the list, and no tags.
		var meshList = key.model().meshes();
		for (int i = 0; i < meshList.size(); i++) {
			var entry = meshList.get(i);
			// Loads the texture now: loading uploads, which cannot happen inside a pass.
			Minecraft.getInstance().getTextureManager().getTexture(entry.material().texture());
			// Draws of the same instance type and environment share an equal GroupKey.
			var draw = new InstancedDraw(instancer, meshes.alloc(entry.mesh()), new GroupKey(key.type(), key.environment()), entry.material(), key.bias(), i, null);
			draws.add(draw);
			instancer.addDrawCall(draw);
		}
		// New draws join the list unsorted, so the next render sorts it again.
		dirty = true;
	}

	/**
	 * Uploads the frame's instances and meshes, then draws the opaque draws into the main target.
	 */
	@Override
	public void render(LightStorage light, EnvironmentStorage environments, Matrix4fc view, Vec3i origin, boolean ambient) {
		super.render(light, environments, view, origin, ambient);
		// Uploads every instancer; an instancer left with zero instances is deleted and removed
		// from the map.
		instancers.values().removeIf(instancer -> {
			instancer.upload();
			if (instancer.instanceCount() == 0) {
				instancer.delete();
				return true;
			}
			return false;
		});
		// Uses |= so that removing deleted draws forces a sort even when no draw was added.
		dirty |= draws.removeIf(InstancedDraw::deleted);
		if (dirty) {
			// Bias decides first, so a draw with bias 0 comes before one with bias 1 whatever its
			// material; the material comparator orders draws of equal bias.
			draws.sort(Comparator.comparingInt(InstancedDraw::bias).thenComparing(InstancedDraw::material, MaterialRenderState.COMPARATOR));
			dirty = false;
		}
		meshes.flush();
		// Makes a mutable Matrix4f copy of the read-only view and stores the returned slice for
		// every later draw this frame.
		transform = RenderSystem.getDynamicUniforms().writeTransform(new Matrix4f(view));
		// Skips the opaque pass when no mesh data exists yet or no draw is opaque; with an empty
		// draw list allMatch is true, so nothing is drawn either.
		if (meshes.vertexBuffer() == null || draws.stream().allMatch(draw -> translucent(draw.material()))) {
			return;
		}
		var main = Minecraft.getInstance().gameRenderer.mainRenderTarget();
		try (var pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(RenderPassDescriptor.builder(() -> "flywheel:instances")
				.withColorAttachment(main.getColorTextureView()).withDepthAttachment(main.getDepthTextureView()).build())) {
			RenderSystem.bindDefaultUniforms(pass);
			for (var draw : draws) {
				if (!translucent(draw.material())) {
					// Opaque draws have no OIT stage and no crumbling, and cover all instances
					// from index 0.
					draw(pass, draw, draw.material(), null, false, draw.instancer().instanceCount(), 0);
				}
			}
		}
	}

	/**
	 * Whether there are translucent draws, and with additive set, additive ones.
	 */
	public boolean hasTranslucent(boolean additive) {
		// With additive false any translucent draw counts; with it true, only translucent draws
		// that are also additive.
		return draws.stream().anyMatch(draw -> translucent(draw.material()) && (!additive || OitTransparency.additive(draw.material())));
	}

	/**
	 * Draws the translucent draws as producers of an OIT stage into the open pass; in the evaluate
	 * stage only the additive ones when emission, else the others, unless all (insert modes).
	 */
	public void renderOit(RenderPass pass, OitStage stage, boolean emission, boolean all) {
		if (meshes.vertexBuffer() == null) {
			return;
		}
		for (var draw : draws) {
			var material = draw.material();
			// With all set, every translucent draw is drawn; outside ACCUMULATE too; in ACCUMULATE
			// only those whose additive flag equals emission, so emission true draws the additive
			// ones and false draws the rest.
			if (translucent(material) && (all || stage != OitStage.ACCUMULATE || OitTransparency.additive(material) == emission)) {
				draw(pass, draw, material, stage, false, draw.instancer().instanceCount(), 0);
			}
		}
	}

	private void draw(RenderPass pass, InstancedDraw draw, Material material, @Nullable OitStage stage, boolean crumbling, int count, int first) {
		var instancer = draw.instancer();
		// upload is called once more to get the instance buffer; an invalid mesh, a count of 0 or
		// a null buffer skips the draw without any state being set.
		var buffer = instancer.upload();
		if (draw.mesh().isInvalid() || count == 0 || buffer == null) {
			return;
		}
		pass.setPipeline(RenderSystem.getCompiledPipeline(programs.get(instancer.type, material, stage, crumbling)));
		pass.setUniform("DynamicTransforms", transform);
		var texture = Minecraft.getInstance().getTextureManager().getTexture(material.texture()).getTextureView();
		pass.setUniform("Sampler0", texture, MaterialSamplers.get(material));
		// The lightmap is sampled with nearest filtering and clamped to the edge.
		pass.setUniform("Sampler2", Minecraft.getInstance().gameRenderer.lightmap(), RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
		pass.setVertexBuffer(0, meshes.vertexBuffer());
		pass.setVertexBuffer(1, buffer);
		pass.setIndexBuffer(meshes.indexBuffer(), IndexType.INT);
		// first is the first instance; the opaque and OIT draws pass 0, and crumbling passes one
		// instance's index with a count of 1.
		pass.drawIndexed(draw.mesh().indexCount(), count, draw.mesh().firstIndex(), draw.mesh().baseVertex(), first);
	}

	/**
	 * Draws the breaking overlay of each stage over the instances of the blocks being broken, one
	 * instance at a time.
	 */
	@Override
	public void renderCrumbling(List<Engine.CrumblingBlock> blocks) {
		if (meshes.vertexBuffer() == null) {
			return;
		}
		// The mapper keeps only instancers of this manager's type; every other instancer maps to
		// null.
		var toRender = doCrumblingSort(blocks, instancer -> instancer instanceof InstancedInstancer<?> instanced ? instanced : null);
		if (toRender.isEmpty()) {
			return;
		}
		// Loads every crack texture that is needed before the pass opens, for the same reason
		// textures are loaded in initialize.
		for (var stages : toRender.values()) {
			stages.keySet().forEach(stage -> Minecraft.getInstance().getTextureManager().getTexture(crack(stage)));
		}
		var main = Minecraft.getInstance().gameRenderer.mainRenderTarget();
		try (var pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(RenderPassDescriptor.builder(() -> "flywheel:crumbling")
				.withColorAttachment(main.getColorTextureView()).withDepthAttachment(main.getDepthTextureView()).build())) {
			RenderSystem.bindDefaultUniforms(pass);
			for (var stages : toRender.values()) {
				for (var stage : stages.int2ObjectEntrySet()) {
					// The stage number picks the texture, so stage 3 gives
					// textures/block/destroy_stage_3.png.
					var crack = crack(stage.getIntKey());
					for (var pair : stage.getValue()) {
						for (var draw : pair.getFirst().draws()) {
							// A fresh material is built per draw, taking the crumbling properties
							// from the draw's own material and the crack as its texture.
							var builder = SimpleMaterial.builder();
							CommonCrumbling.applyCrumblingProperties(builder, draw.material());
							// Draws only the broken block's instance, at its index, with the
							// crumbling variant of the pipeline.
							draw(pass, draw, builder.texture(crack).build(), null, true, 1, pair.getSecond().index);
						}
					}
				}
			}
		}
	}

	private static Identifier crack(int stage) {
		return Identifier.withDefaultNamespace("textures/block/destroy_stage_" + stage + ".png");
	}

	@Override
	public MeshPool meshPool() {
		return meshes;
	}

	@Override
	public void delete() {
		// Deletes the instancers before clearing the draws and deleting the mesh pool, and calls
		// super.delete last.
		instancers.values().forEach(InstancedInstancer::delete);
		draws.clear();
		meshes.delete();
		super.delete();
	}
}
