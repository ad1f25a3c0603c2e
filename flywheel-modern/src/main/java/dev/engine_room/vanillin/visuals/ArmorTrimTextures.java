/*
 * Resolves the texture and render material for an armor trim layer, preparing each one at most
 * once per renderer generation. getIfReady builds a Key from the trim, the equipment's trim
 * overrides and the layer type, then looks up or starts a future in the current Generation's map.
 * prepare runs on the Minecraft client executor and completes that future with a texture handle
 * and material. Callers get null until the future has succeeded in a generation that is still
 * current.
 */
package dev.engine_room.vanillin.visuals;

import dev.engine_room.flywheel.api.material.DepthTest;
import dev.engine_room.flywheel.api.material.Material;
import dev.engine_room.flywheel.api.material.WriteMask;
import dev.engine_room.flywheel.lib.material.CutoutShaders;
import dev.engine_room.flywheel.lib.material.SimpleMaterial;
import dev.engine_room.flywheel.lib.util.RendererReloadCache;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.model.EquipmentClientInfo;
import net.minecraft.client.resources.palette.PalettedTextureManager;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.equipment.trim.ArmorTrim;
import net.minecraft.world.item.equipment.trim.TrimMaterial;
import net.minecraft.world.item.equipment.trim.TrimPattern;

import org.jspecify.annotations.Nullable;

final class ArmorTrimTextures {
	/**
	 * The key is always true, so every lookup shares one Generation until the cache hands out a
	 * new one.
	 */
	private static final RendererReloadCache<Boolean, Generation> GENERATIONS = new RendererReloadCache<>(ignored -> new Generation());

	private ArmorTrimTextures() {
	}

	static @Nullable Prepared getIfReady(ArmorTrim trim, EquipmentClientInfo.LayerType layerType, EquipmentClientInfo equipmentInfo, boolean basePolygonOffset) {
		Identifier texture = trim.pattern().value().assetId();
		Identifier palette = trim.material().value().paletteId();
		// Only the first matching override applies, and a match without a palette id sets palette
		// to null, which later selects the unpaletted texture.
		for (var override : equipmentInfo.trimOverrides()) {
			if (override.predicate().matches(trim)) {
				texture = override.textureId().orElse(texture);
				palette = override.paletteId().orElse(null);
				break;
			}
		}
		var baseTexture = texture.withPath(path -> layerType.trimAssetPrefix() + "/" + path);
		var decal = trim.pattern().value().decal();
		// Non-decal layers always get polygon offset, while decals get it only when the caller's
		// base layer asks for it.
		boolean polygonOffset = !decal || basePolygonOffset;
		var key = new Key(baseTexture, palette, decal, polygonOffset);
		var generation = GENERATIONS.get(true);
		// computeIfAbsent starts at most one preparation per key per generation, and a failed or
		// cancelled future stays in the map, so that key keeps returning null until a new
		// generation.
		var future = generation.results.computeIfAbsent(key, k -> prepare(generation, key));
		// Results belonging to a generation replaced by a renderer reload are discarded.
		if (GENERATIONS.get(true) != generation || !future.isDone()) {
			return null;
		}
		if (future.isCompletedExceptionally()) {
			return null;
		}

		var prepared = future.join();
		// Checked again because a reload can replace the generation between the first check and
		// the join.
		return GENERATIONS.get(true) == generation ? prepared : null;
	}

	private static CompletableFuture<Prepared> prepare(Generation generation, Key key) {
		var future = new CompletableFuture<Prepared>();
		Minecraft.getInstance().execute(() -> {
			// A reload may happen between queueing and running; cancelling here stops a stale
			// generation from building textures, and getIfReady treats cancellation, like a failure, as not ready.
			if (GENERATIONS.get(true) != generation) {
				future.cancel(false);
				return;
			}

			try {
				// With no palette the texture is loaded directly, so a prefixed path p becomes
				// textures/p.png.
				var handle = key.palette == null
						? new Unpaletted(key.texture.withPath(path -> "textures/" + path + ".png"))
						: Minecraft.getInstance().getPalettedTextureManager().getOrPrepare(key.texture, key.palette);
				var material = SimpleMaterial.builder()
						.texture(handle.textureLocation())
						.cutout(CutoutShaders.ONE_TENTH)
						.backfaceCulling(false)
						.useOverlay(false)
						.mipmap(false)
						.polygonOffset(key.polygonOffset)
						.depthTest(key.decal ? DepthTest.EQUAL : DepthTest.LEQUAL)
						.writeMask(key.decal ? WriteMask.COLOR : WriteMask.COLOR_DEPTH)
						.build();
				future.complete(new Prepared(handle, material));
			} catch (RuntimeException | Error e) {
				future.completeExceptionally(e);
				// The future is failed first so getIfReady stops treating it as pending, and then
				// the throwable still reaches the executor.
				throw e;
			}
		});
		return future;
	}

	record Prepared(PalettedTextureManager.Handle mapping, Material material) {
	}

	private static final class Generation {
		private final ConcurrentHashMap<Key, CompletableFuture<Prepared>> results = new ConcurrentHashMap<>();
	}

	private record Key(Identifier texture, @Nullable Identifier palette, boolean decal, boolean polygonOffset) {
	}

	private record Unpaletted(Identifier textureLocation) implements PalettedTextureManager.Handle {
		@Override
		public float getU(float offset) {
			// The unpaletted texture is used as it is, so UV offsets pass through unchanged.
			return offset;
		}

		@Override
		public float getV(float offset) {
			return offset;
		}
	}
}
