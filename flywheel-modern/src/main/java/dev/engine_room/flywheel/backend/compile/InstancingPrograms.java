/*
 * Builds and caches render pipelines keyed by instance type, material, OIT stage and crumbling
 * flag. get builds each missing key once per InstancingPrograms object. reload swaps in a fresh
 * object, so every cached pipeline is dropped with the old one. build takes the producer path when
 * there is an OIT stage and the opaque or crumbling state path otherwise, then adds the bindings,
 * layouts and topology that both paths share.
 */
package dev.engine_room.flywheel.backend.compile;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import dev.engine_room.flywheel.api.instance.InstanceType;
import dev.engine_room.flywheel.api.material.Material;
import dev.engine_room.flywheel.backend.engine.CrumblingPipelines;
import dev.engine_room.flywheel.backend.engine.MaterialEncoder;
import dev.engine_room.flywheel.backend.engine.MeshPool;
import dev.engine_room.flywheel.backend.engine.OitTransparency;
import dev.engine_room.flywheel.backend.engine.instancing.InstancingPipeline;
import dev.engine_room.flywheel.lib.util.ResourceUtil;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.oit.OitStage;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * The instancing backend's pipelines, one per instance type, material and pass, made on first
 * use. Meshes come on vertex binding 0 (the game's block format), instances on binding 1. Opaque
 * and crumbling draws use {@code flywheel:instance/instance}; order-independent draws are built
 * as the game's OIT producers ({@code core/translucent} with its stage define, {@code OIT_ADDITIVE}
 * when additive), so a native OIT scope adapts them to Flywheel's wavelet and insert variants as
 * it does the game's.
 */
public class InstancingPrograms {
	private static final Identifier FRAGMENT = ResourceUtil.rl("instance/instance");
	private static final Identifier PRODUCER = Identifier.withDefaultNamespace("core/translucent");
	/**
	 * Written by reload() and setInstance and read by get(). IndirectPrograms declares its own
	 * static field, so the two sets are replaced separately.
	 */
	private static @Nullable InstancingPrograms instance;
	private final Map<Key, RenderPipeline> pipelines = new ConcurrentHashMap<>();
	private final String family;

	protected InstancingPrograms(String family) {
		this.family = family;
	}

	public static void setInstance(@Nullable InstancingPrograms programs) {
		instance = programs;
	}

	public static void reload() {
		setInstance(new InstancingPrograms("instancing"));
	}

	public static InstancingPrograms get() {
		// Builds the default set on the first call, so get() never returns null even before a
		// reload has run.
		if (instance == null) {
			reload();
		}
		return instance;
	}

	/**
	 * The pipeline of a draw: opaque when stage is null, else the OIT producer of that stage.
	 */
	public RenderPipeline get(InstanceType<?> type, Material material, @Nullable OitStage stage, boolean crumbling) {
		// computeIfAbsent on the concurrent map runs build at most once for a key, even when
		// several callers ask for it at the same time.
		return pipelines.computeIfAbsent(new Key(type, material, stage, crumbling), this::build);
	}

	private RenderPipeline build(Key key) {
		var material = key.material;
		// Joins the family, the vertex shader path, the packed properties in hex, the uber-shader
		// code and the suffixes; for example family instancing, path x, properties 31, code 0 and
		// crumbling give instancing/x/1f_0_crumbling.
		var name = family + "/" + key.type.vertexShader().getPath() + "/" + Integer.toHexString(MaterialEncoder.packProperties(material))
				+ "_" + MaterialEncoder.packUberShader(material) + (key.crumbling ? "_crumbling" : "")
				+ (key.stage == null ? "" : "_" + key.stage.name().toLowerCase(Locale.ROOT));
		RenderPipeline.Builder builder;
		if (key.stage != null) {
			// The depth bounds stage blends with MAX into an RGBA32 float target, and the other
			// stages add into RGBA16 float targets. Every stage tests depth with greater-or-equal
			// and does not write depth.
			var depth = key.stage == OitStage.DEPTH_BOUNDS;
			builder = RenderPipeline.builder().withFragmentShader(PRODUCER)
					.withShaderDefine(switch (key.stage) {
						case DEPTH_BOUNDS -> "OIT_DEPTH_BOUNDS";
						case TRANSMITTANCE -> "OIT_TRANSMITTANCE";
						case ACCUMULATE -> "OIT_ACCUMULATE";
					})
					.withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
					.withColorTargetState(new ColorTargetState(Optional.of(depth ? BlendFunction.MAX : BlendFunction.ADDITIVE),
							depth ? GpuFormat.RGBA32_FLOAT : GpuFormat.RGBA16_FLOAT, 0xF))
					.withCull(material.backfaceCulling());
			// An additive material gets the OIT_ADDITIVE define in every stage.
			if (OitTransparency.additive(material)) {
				builder.withShaderDefine("OIT_ADDITIVE");
			}
			// Each stage after depth bounds binds that stage's layout, and the accumulate stage
			// also binds the transmittance layout.
			if (!depth) {
				builder.withBindGroupLayout(BindGroupLayouts.OIT_DEPTH_BOUNDS);
			}
			if (key.stage == OitStage.ACCUMULATE) {
				builder.withBindGroupLayout(BindGroupLayouts.OIT_TRANSMITTANCE);
			}
		} else {
			// A crumbling draw passes only depth test, culling and polygon offset, so its
			// transparency and write mask are not used. Any other draw passes every material state
			// to InstancingPipeline.
			builder = key.crumbling
					? CrumblingPipelines.stateBuilder(material.depthTest(), material.backfaceCulling(), material.polygonOffset())
					: InstancingPipeline.stateBuilder(material.transparency(), material.depthTest(), material.writeMask().depth(),
							material.writeMask().color(), material.backfaceCulling(), material.polygonOffset(), false);
			builder.withFragmentShader(FRAGMENT);
			// A crumbling draw always gets the cutout define, and any other draw gets it only when
			// the packed uber-shader code is nonzero.
			if (key.crumbling || MaterialEncoder.packUberShader(material) != 0) {
				builder.withShaderDefine("_FLW_CUTOUT");
			}
		}
		// Everything from here applies to both paths. The location is pipeline/ followed by the
		// name built above.
		return builder.withLocation(ResourceUtil.rl("pipeline/" + name))
				.withVertexShader(key.type.vertexShader())
				.withVertexBinding(0, MeshPool.FORMAT)
				.withVertexBinding(1, key.type.format())
				.withBindGroupLayout(BindGroupLayouts.PROJECTION)
				.withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
				.withBindGroupLayout(BindGroupLayouts.TEXTURES)
				.withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
				.build();
	}

	/**
	 * The cache key. Record equality lets two draws with equal type, material, stage and flag
	 * share one pipeline, so it depends on how Material and InstanceType define equals.
	 */
	private record Key(InstanceType<?> type, Material material, @Nullable OitStage stage, boolean crumbling) {
	}
}
