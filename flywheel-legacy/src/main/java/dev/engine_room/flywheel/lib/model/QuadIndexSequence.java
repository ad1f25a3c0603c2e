/*
 * Writes quad index data straight into native memory, one four-byte int per index.
 */
package dev.engine_room.flywheel.lib.model;

import dev.engine_room.flywheel.api.model.IndexSequence;

import org.lwjgl.system.MemoryUtil;

/**
 * Indexes four-vertex quads as two triangles: 0, 1, 2, 2, 3, 0 per quad.
 */
public final class QuadIndexSequence implements IndexSequence {
	public static final QuadIndexSequence INSTANCE = new QuadIndexSequence();

	private static final int[] PATTERN = {0, 1, 2, 2, 3, 0};

	private QuadIndexSequence() {
	}

	@Override
	public void fill(long ptr, int count) {
		for (int i = 0; i < count; i++) {
			// Index i lands at byte offset i*4; for example, i=7 is quad 7/6=1 at pattern slot 1,
			// so it writes 4+1=5.
			MemoryUtil.memPutInt(ptr + i * 4L, (i / 6) * 4 + PATTERN[i % 6]);
		}
	}
}
