package dev.engine_room.flywheel.backend.compile;

import dev.engine_room.flywheel.api.material.Material;
import dev.engine_room.flywheel.api.material.Transparency;
import dev.engine_room.flywheel.lib.material.SimpleMaterial;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What is built ahead of the first frame besides the registered instance types.
 */
public final class ShaderWarmup {
	/**
	 * Copy-on-write, so a preparation registered during a warm-up does not break the loop. It
	 * first runs in the next warm-up.
	 */
	private static final List<Runnable> NATIVE_RESOURCES = new CopyOnWriteArrayList<>();

	private ShaderWarmup() {
	}

	/**
	 * The order-independent standard materials, plain and additive, that native OIT pipelines are
	 * built for.
	 */
	public static List<Material> nativeWarmMaterials() {
		return List.of(
				SimpleMaterial.builder().transparency(Transparency.ORDER_INDEPENDENT).build(),
				SimpleMaterial.builder().transparency(Transparency.ORDER_INDEPENDENT_ADDITIVE).build());
	}

	/**
	 * The preparation runs in every {@link RenderPipelineCompiler#warm} warm-up.
	 */
	public static void registerNativeResources(Runnable preparation) {
		// Preparations are never removed. One registered twice runs twice in every warm-up.
		NATIVE_RESOURCES.add(preparation);
	}

	static void warmNativeResources() {
		for (Runnable preparation : NATIVE_RESOURCES) {
			preparation.run();
		}
	}
}
