package dev.engine_room.flywheel.backend.engine;

import dev.engine_room.flywheel.api.model.IndexSequence;
import dev.engine_room.flywheel.backend.gl.array.GlVertexArray;
import dev.engine_room.flywheel.backend.gl.buffer.GlBuffer;
import dev.engine_room.flywheel.backend.gl.buffer.GlBufferUsage;
import dev.engine_room.flywheel.lib.memory.MemoryBlock;

import it.unimi.dsi.fastutil.objects.Reference2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Reference2IntOpenHashMap;

/**
 * One element buffer holding the indices of several index sequences back to back, each filled to
 * the largest count asked of it. Counts only grow; {@link #flush()} rebuilds the buffer after
 * a growth.
 */
public final class IndexPool {
	private final GlBuffer buffer = new GlBuffer(GlBufferUsage.STATIC_DRAW);
	private final Reference2IntLinkedOpenHashMap<IndexSequence> counts = new Reference2IntLinkedOpenHashMap<>();
	private final Reference2IntOpenHashMap<IndexSequence> firstIndices = new Reference2IntOpenHashMap<>();
	private boolean dirty;

	public IndexPool() {
		// -1 marks a sequence that was never flushed, because 0 is a valid offset.
		firstIndices.defaultReturnValue(-1);
	}

	/** Makes sure {@code sequence} provides at least {@code count} indices after the next flush. */
	public void updateCount(IndexSequence sequence, int count) {
		// A missing sequence reads as 0, so a count of zero or less adds nothing, and a smaller
		// count never shrinks an entry.
		if (count > counts.getInt(sequence)) {
			counts.put(sequence, count);
			dirty = true;
		}
	}

	/** Uploads the indices of every sequence if a count grew since the last flush. */
	public void flush() {
		if (!dirty) {
			return;
		}
		dirty = false;
		long total = 0;
		for (var entry : counts.reference2IntEntrySet()) {
			total += entry.getIntValue();
		}
		// At least one int is allocated so an empty pool never asks for a zero-sized block; the
		// upload still uses the true total.
		var data = MemoryBlock.malloc(Math.max(1, total) * Integer.BYTES);
		try {
			// Offsets are rebuilt on every flush, because growing one sequence shifts all the
			// sequences after it.
			firstIndices.clear();
			int first = 0;
			// Sequences follow first-insertion order. Example: A with 6 indices, then B with 12: A
			// starts at index 0, and B at index 6, byte 24.
			for (var entry : counts.reference2IntEntrySet()) {
				firstIndices.put(entry.getKey(), first);
				entry.getKey().fill(data.ptr() + (long) first * Integer.BYTES, entry.getIntValue());
				first += entry.getIntValue();
			}
			buffer.upload(data.ptr(), total * Integer.BYTES);
		} finally {
			data.free();
		}
	}

	/** Index (not byte) offset of the sequence's indices in the buffer, as of the last flush. */
	public int firstIndex(IndexSequence sequence) {
		int first = firstIndices.getInt(sequence);
		if (first < 0) {
			throw new IllegalStateException("Index sequence was not flushed into this pool: " + sequence);
		}
		return first;
	}

	public int bufferHandle() {
		return buffer.handle();
	}

	/** Uses this pool's buffer as the element buffer of {@code vao}. */
	public void bind(GlVertexArray vao) {
		vao.setElementBuffer(buffer.handle());
	}

	public void delete() {
		buffer.delete();
		counts.clear();
		firstIndices.clear();
	}
}
