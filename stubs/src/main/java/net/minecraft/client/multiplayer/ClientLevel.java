// Stand-in for modern Minecraft's ClientLevel: the level the client renders: its blocks, entities, block entities, time, weather and the blocks being broken.
package net.minecraft.client.multiplayer;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
	public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Identifier.withDefaultNamespace("dimension"), Identifier.withDefaultNamespace("overworld"));

	private final ResourceKey<Level> dimension;
	private final List<Entity> entities = new ArrayList<>();
	private final List<BlockEntity> blockEntities = new ArrayList<>();
	/** Block position (packed as x, y, z of 26, 12 and 26 bits) to breaking stage 0-9. */
	private final Long2ObjectOpenHashMap<Integer> destructionProgress = new Long2ObjectOpenHashMap<>();
	private long gameTime;
	private float rainLevel;

	/**
	 * Takes only dimension and size, unlike the game's, which also takes the connection and level
	 * data.
	 */
	public ClientLevel(ResourceKey<Level> dimension, int sizeX, int minY, int height, int sizeZ) {
		super(sizeX, minY, height, sizeZ);
		this.dimension = dimension;
	}

	public ResourceKey<Level> dimension() {
		return dimension;
	}

	public long getGameTime() {
		return gameTime;
	}

	/** One game tick. */
	public void tick() {
		gameTime++;
	}

	public float getRainLevel() {
		return rainLevel;
	}

	public void setRainLevel(float rainLevel) {
		this.rainLevel = rainLevel;
	}

	public List<Entity> entities() {
		return entities;
	}

	public List<BlockEntity> blockEntities() {
		return blockEntities;
	}

	public Long2ObjectOpenHashMap<Integer> destructionProgress() {
		return destructionProgress;
	}

	/** Marks the block as being broken, at stage 0-9. */
	public void destroyBlockProgress(int x, int y, int z, int stage) {
		// Keyed by position with no breaker id, unlike the game's.
		destructionProgress.put(pack(x, y, z), Integer.valueOf(stage));
	}

	public static long pack(int x, int y, int z) {
		return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | (long) y & 0xFFFL;
	}

	/** An entity of a type at a position (its feet). */
	public record Entity(String type, double x, double y, double z) {
	}

	/** A block entity of a type in the block at a position. */
	public record BlockEntity(String type, int x, int y, int z) {
	}
}
