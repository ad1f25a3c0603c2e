// Stand-in for Distant Horizons' client side: starts DH (fills DhApi.Delayed); its options, the client's level wrapped, and a terrain repository reading the level's own blocks.
package com.seibel.distanthorizons.core;

import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.enums.rendering.EDhApiRendererMode;
import com.seibel.distanthorizons.api.interfaces.config.IDhApiConfig;
import com.seibel.distanthorizons.api.interfaces.data.*;
import com.seibel.distanthorizons.api.interfaces.world.*;
import com.seibel.distanthorizons.api.objects.DhApiResult;
import com.seibel.distanthorizons.api.objects.data.DhApiTerrainDataPoint;
import com.seibel.distanthorizons.core.render.LodRenderer;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * One object serves as the config, world proxy and terrain repo; start publishes it, with
 * LodRenderer, into DhApi.Delayed. Columns come from scanning the client level downward and are
 * cached by level, x and z until the cache closes.
 */
public final class DhClient implements IDhApiConfig, IDhApiConfig.Graphics, IDhApiWorldProxy, IDhApiTerrainDataRepo {
	public static final DhClient INSTANCE = new DhClient();

	private DhClient() {
	}

	/** DH starts (with the game's renderer): the API's delayed objects are set. */
	public static void start() {
		DhApi.Delayed.configs = INSTANCE;
		DhApi.Delayed.worldProxy = INSTANCE;
		DhApi.Delayed.terrainRepo = INSTANCE;
		DhApi.Delayed.renderProxy = LodRenderer.INSTANCE;
		System.out.println("[Distant Horizons] Started: LoDs to " + INSTANCE.chunkRenderDistance().getValue() + " chunks");
	}

	@Override
	public Graphics graphics() {
		return this;
	}

	@Override
	public Value<Boolean> renderingEnabled() {
		return () -> true;
	}

	@Override
	public Value<EDhApiRendererMode> renderingMode() {
		return () -> EDhApiRendererMode.DEFAULT;
	}

	@Override
	public Value<Integer> chunkRenderDistance() {
		// Fixed at 64 chunks in this stub, where Distant Horizons reads a user setting.
		return () -> 64;
	}

	@Override
	public boolean worldLoaded() {
		return Minecraft.getInstance().level != null;
	}

	@Override
	public Iterable<IDhApiLevelWrapper> getAllLoadedLevelWrappers() {
		var level = Minecraft.getInstance().level;
		return level == null ? List.of() : List.of(new LevelWrapper(level));
	}

	@Override
	public IDhApiTerrainDataCache createSoftCache() {
		return new SoftCache();
	}

	@Override
	public DhApiResult<List<DhApiTerrainDataPoint>> getColumnDataAtBlockPos(IDhApiLevelWrapper wrapper, int x, int z, IDhApiTerrainDataCache cache) {
		if (!(wrapper.getWrappedMcObject() instanceof ClientLevel level)) {
			return DhApiResult.createFail("Not a level Distant Horizons knows");
		}
		if (x < 0 || z < 0 || x >= level.sizeX() || z >= level.sizeZ()) {
			return DhApiResult.createFail("No terrain data at " + x + ", " + z);
		}
		return DhApiResult.createSuccess(cache instanceof SoftCache soft
				? soft.computeIfAbsent(List.of(level, x, z), key -> column(level, x, z)) : column(level, x, z));
	}

	/** The column's runs of equal blocks, highest first, air left out. */
	private static List<DhApiTerrainDataPoint> column(ClientLevel level, int x, int z) {
		var points = new ArrayList<DhApiTerrainDataPoint>();
		BlockState above = null;
		for (int y = level.getMaxY(); y >= level.getMinY(); y--) {
			var state = level.getBlockState(x, y, z);
			if (state != above && !state.isAir()) {
				points.add(new DhApiTerrainDataPoint(() -> state, y));
			}
			above = state;
		}
		return List.copyOf(points);
	}

	/** DH's handle on the client's level. */
	private record LevelWrapper(ClientLevel level) implements IDhApiLevelWrapper {
		@Override
		public Object getWrappedMcObject() {
			return level;
		}

		@Override
		public String getDimensionName() {
			return level.dimension().identifier().toString();
		}
	}

	/** Columns read so far (by level, x, z), until closed. */
	private static final class SoftCache extends ConcurrentHashMap<List<Object>, List<DhApiTerrainDataPoint>> implements IDhApiTerrainDataCache {
		@Override
		public void close() {
			clear();
		}
	}
}
