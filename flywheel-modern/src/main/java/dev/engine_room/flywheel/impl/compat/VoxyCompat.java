package dev.engine_room.flywheel.impl.compat;

import dev.engine_room.flywheel.api.lod.LodSurface;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import me.cortex.voxy.client.config.VoxyConfig;
import me.cortex.voxy.common.world.WorldEngine;
import me.cortex.voxy.common.world.WorldSection;
import me.cortex.voxy.common.world.other.Mapper;
import me.cortex.voxy.commonImpl.WorldIdentifier;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Util;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jspecify.annotations.Nullable;

public final class VoxyCompat {
    public static final boolean ACTIVE = CompatMod.VOXY.isLoaded;

    private VoxyCompat() {
    }

    public static void init() {
        if (ACTIVE) {
            // Loading fails fast whenever Voxy is present, so everything below only runs if this
            // check is lifted.
            throw new IllegalStateException("CrankShaft 26.3 does not support Voxy until a Voxy build targets Renderpearl");
        }
    }

    /**
     * The horizontal distance, in blocks, to which Voxy's levels of detail is rendered.
     *
     * @return Zero when Voxy is absent or rendering is disabled.
     */
    public static int distance() {
        return ACTIVE ? Internals.distance() : 0;
    }

    /**
     * Get the surface of the blocks described by Voxy's levels of detail.
     *
     * @param level     The level to which the snapshot corresponds.
     * @param type      The heightmap type whose opacity predicate decides which blocks count as the surface.
     * @param minX      The minimum X coordinate, inclusive.
     * @param minZ      The minimum Z coordinate, inclusive.
     * @param size      The edge length of the requested square patch.
     * @return An {@link CompletableFuture} that completes with a grid of the given size in row-major order, in
     * world coordinates. Unknown cells hold the minimum value. It may complete exceptionally.
     */
    public static CompletableFuture<LodSurface> surface(ClientLevel level, Heightmap.Types type, int minX, int minZ, int size) {
        // Read on the calling thread so the async task only captures the heightmap's predicate,
        // not the type.
        var opaque = type.isOpaque();
        return CompletableFuture.supplyAsync(
                () -> new LodSurface(minX, minZ, size, Heights.tops(level, opaque, minX, minZ, size)), Util.nonCriticalIoPool()
        );
    }

    private static final class Internals {
        static int distance() {
            var config = VoxyConfig.CONFIG;
            // Each render-distance unit spans 32 cells of 16 blocks, so a setting of 2 gives
            // round(2 * 32 * 16) = 1024 blocks.
            return config.isRenderingEnabled() ? Math.round(config.sectionRenderDistance * 32 * 16f) : 0;
        }
    }

    /**
     * A reader that fills a square patch's surface from Voxy's sections.
     *
     * <p>A first pass at the coarsest level bounds each column from above by the first non-air block. Later passes,
     * from the finest level to the coarsest, scan down from that bound for the first opaque block; columns a finer
     * level couldn't settle are left to the coarser ones.</p>
     */
    private static final class Heights {
        /**
         * Marks an unknown height in bound and tops, and a column with nothing left to scan in
         * start.
         */
        private static final int NONE = Integer.MIN_VALUE;
        /**
         * A column whose settled entry is OPEN has no height yet; once settled it holds the level
         * that answered it, 0 to 4.
         */
        private static final byte OPEN = -1;

        private final WorldEngine engine;
        private final Predicate<BlockState> opaque;

        private final int minX, minZ, maxX, maxZ, size;
        private final int minY, topY;

        private final int[] bound;
        private final int[] tops;
        private final byte[] settled;

        /**
         * One slot per cell of a 32 by 32 section footprint, indexed as (lz << 5) | lx and reused
         * for each section.
         */
        private final int[] start = new int[1024];
        private final boolean[] seen = new boolean[1024];
        /**
         * Grown lazily by opaque() whenever the mapper reports an id beyond the cached table.
         */
        private boolean[] opaqueById = new boolean[0];

        private Heights(WorldEngine engine, Level level, Predicate<BlockState> opaque, int minX, int minZ, int size) {
            this.engine = engine;
            this.opaque = opaque;
            this.minX = minX;
            this.minZ = minZ;
            this.maxX = minX + size - 1;
            this.maxZ = minZ + size - 1;
            this.size = size;
            this.minY = level.getMinY();
            // One past the highest block, so a scan starting here includes the top row.
            this.topY = level.getMaxY() + 1;
            bound = new int[size * size];
            tops = new int[size * size];
            settled = new byte[size * size];
            Arrays.fill(bound, NONE);
            Arrays.fill(tops, NONE);
            Arrays.fill(settled, OPEN);
        }

        /**
         * Read a surface grid from the engine.
         *
         * @param opaque A predicate matching the heightmap type's opacity; blocks it rejects read as below the
         *               surface.
         */
        static int @Nullable [] tops(Level level, Predicate<BlockState> opaque, int minX, int minZ, int size) {
            var id = WorldIdentifier.of(level);
            if (id == null) {
                return null;
            }
            WorldEngine engine;
            try {
                engine = id.getNullable();
                if (engine == null) {
                    return null;
                }
                // Keep our own reference so the engine can't be freed while we read
                engine.acquireRef();
            } catch (IllegalStateException freed) {
                return null;
            }
            try {
                var pass = new Heights(engine, level, opaque, minX, minZ, size);

                // Bound every column from above at the coarsest level first
                if (pass.pass(4, true)) {
                    // Finest level first, so a column settled at level 0 is never overwritten by a
                    // coarser answer; settle only writes OPEN columns.
                    for (int lvl = 0; lvl <= 4; lvl++) {
                        if (!pass.pass(lvl, false)) {
                            return null;
                        }
                    }
                    return pass.tops;
                }
            } catch (IllegalStateException freed) {
                // The engine was freed mid-read
            } finally {
                // Releasing on an engine that is no longer live is skipped.
                if (engine.isLive()) {
                    engine.releaseRef();
                }
            }
            return null;
        }

        private boolean pass(int lvl, boolean bounding) {
            // A section spans 32 cells of 2^lvl blocks, so world coordinates shift by lvl + 5 to
            // give section coordinates.
            int s = lvl + 5;
            for (int sx = minX >> s; sx <= maxX >> s; sx++) {
                for (int sz = minZ >> s; sz <= maxZ >> s; sz++) {
                    int ox = sx << 5;
                    int oz = sz << 5;
                    // The patch footprint within this LOD section, in this section's local cells
                    int lx0 = Math.max(minX >> lvl, ox) - ox;
                    int lx1 = Math.min(maxX >> lvl, ox + 31) - ox;
                    int lz0 = Math.max(minZ >> lvl, oz) - oz;
                    int lz1 = Math.min(maxZ >> lvl, oz + 31) - oz;

                    int open = 0;
                    int top = NONE;
                    for (int lz = lz0; lz <= lz1; lz++) {
                        for (int lx = lx0; lx <= lx1; lx++) {
                            int c = (lz << 5) | lx;
                            int from = startOf(ox + lx, oz + lz, lvl, bounding);
                            start[c] = from;
                            seen[c] = false;
                            if (from != NONE) {
                                open++;
                                top = Math.max(top, from);
                            }
                        }
                    }
                    if (open == 0) {
                        continue;
                    }

                    // Starts at the section holding the highest open start and walks down,
                    // stopping once every column here is settled or the world bottom is passed.
                    for (int sy = (top - 1) >> 5; open > 0 && sy >= (minY >> s); sy--) {
                        if (!engine.instanceIn.isRunning()) {
                            return false;
                        }
                        var section = engine.acquireIfExists(lvl, sx, sy, sz);
                        if (section == null) {
                            continue;
                        }
                        try {
                            long[] data = section._unsafeGetRawDataArray();
                            int baseY = sy << 5;
                            for (int lz = lz0; lz <= lz1; lz++) {
                                for (int lx = lx0; lx <= lx1; lx++) {
                                    int c = (lz << 5) | lx;
                                    // This column's scan begins below this section, so nothing in
                                    // it applies.
                                    if (start[c] <= baseY) {
                                        continue;
                                    }
                                    // Scans only below the column's start, clamped to this
                                    // section's 32 rows.
                                    for (int ly = Math.min(31, start[c] - 1 - baseY); ly >= 0; ly--) {
                                        int block = Mapper.getBlockId(data[WorldSection.getIndex(lx, ly, lz)]);
                                        // Id 0 reads as empty and is skipped.
                                        if (block == 0) {
                                            continue;
                                        }
                                        seen[c] = true;
                                        if (bounding || opaque(block)) {
                                            // The surface is the top face of the hit cell: at
                                            // level 2, cell row 10 gives (10 + 1) << 2 = 44.
                                            settle(ox + lx, oz + lz, lvl, bounding, (baseY + ly + 1) << lvl);
                                            start[c] = NONE;
                                            open--;
                                            break;
                                        }
                                    }
                                }
                            }
                        } finally {
                            section.release();
                        }
                    }
                    // A column that met only non-opaque blocks at this level has no opaque block
                    // below its bound, so it settles at the world bottom; a column that met
                    // nothing is left for a coarser level.
                    if (!bounding) {
                        for (int lz = lz0; lz <= lz1; lz++) {
                            for (int lx = lx0; lx <= lx1; lx++) {
                                int c = (lz << 5) | lx;
                                if (start[c] != NONE && seen[c]) {
                                    settle(ox + lx, oz + lz, lvl, false, minY);
                                }
                            }
                        }
                    }
                }
            }
            return true;
        }

        /**
         * Where the scan over the column of cell {@code (vx, vz)} at {@code lvl} starts, or {@link #NONE} when
         * there's nothing left to learn there.
         */
        private int startOf(int vx, int vz, int lvl, boolean bounding) {
            // The cell covers 2^lvl blocks per axis, clipped to the patch; a cell is open if any
            // block under it is.
            int x1 = Math.min(maxX, ((vx + 1) << lvl) - 1);
            int z1 = Math.min(maxZ, ((vz + 1) << lvl) - 1);
            for (int z = Math.max(minZ, vz << lvl); z <= z1; z++) {
                for (int x = Math.max(minX, vx << lvl); x <= x1; x++) {
                    int i = (z - minZ) * size + (x - minX);
                    if (bounding) {
                        if (bound[i] == NONE) {
                            // The world top, rounded up to this level's cells
                            return (topY + (1 << lvl) - 1) >> lvl;
                        }
                    } else if (settled[i] == OPEN && bound[i] != NONE) {
                        // Bounds are in blocks; shifting turns them into this level's cell rows.
                        return bound[i] >> lvl;
                    }
                }
            }
            return NONE;
        }

        private void settle(int vx, int vz, int lvl, boolean bounding, int top) {
            int x1 = Math.min(maxX, ((vx + 1) << lvl) - 1);
            int z1 = Math.min(maxZ, ((vz + 1) << lvl) - 1);
            for (int z = Math.max(minZ, vz << lvl); z <= z1; z++) {
                for (int x = Math.max(minX, vx << lvl); x <= x1; x++) {
                    int i = (z - minZ) * size + (x - minX);
                    if (bounding) {
                        // The first bound found for a block column is kept.
                        if (bound[i] == NONE) {
                            bound[i] = top;
                        }
                    } else if (settled[i] == OPEN && bound[i] != NONE) {
                        tops[i] = top;
                        settled[i] = (byte) lvl;
                    }
                }
            }
        }

        private boolean opaque(int block) {
            if (block >= opaqueById.length) {
                var entries = engine.getMapper().getStateEntries();
                // Sized by the entry count, which assumes every entry id is below that count.
                opaqueById = new boolean[entries.length];
                for (var entry : entries) {
                    opaqueById[entry.id] = opaque.test(entry.state);
                }
            }
            return opaqueById[block];
        }
    }
}
