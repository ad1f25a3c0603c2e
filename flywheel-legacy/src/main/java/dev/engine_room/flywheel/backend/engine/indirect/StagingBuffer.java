package dev.engine_room.flywheel.backend.engine.indirect;

import java.util.ArrayDeque;
import java.util.function.LongConsumer;

import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL32;
import org.lwjgl.opengl.GL42;
import org.lwjgl.opengl.GL44;
import org.lwjgl.opengl.GL45;
import org.lwjgl.system.MemoryUtil;

import dev.engine_room.flywheel.backend.compile.IndirectPrograms;
import dev.engine_room.flywheel.lib.memory.MemoryBlock;
import it.unimi.dsi.fastutil.longs.LongArrayList;

/**
 * A persistently mapped ring buffer that uploads to GPU buffers. Writers fill ring space now; the
 * copies into their destinations are issued together at {@link #flush()}, which fences the
 * space. {@link #reclaim()} takes back space whose fence has signalled. A write that does not fit
 * in the free space is uploaded directly, after the queued copies so their order is kept.
 */
public final class StagingBuffer {
	/**
	 * 16 MiB.
	 */
	private static final long CAPACITY = 16L << 20;

	private final int handle = GL45.glCreateBuffers();
	private final long map;
	/** Queued copies: source offset, destination handle, destination offset, size. */
	private final LongArrayList copies = new LongArrayList();
	private final ArrayDeque<Fenced> fenced = new ArrayDeque<>();
	/** Next free byte, oldest byte still in use, and bytes in use (including skipped ends). */
	private long head;
	private long tail;
	private long used;
	/** Bytes taken since the last flush, so the next fence knows how much it covers. */
	private long unfenced;

	/**
	 * Lives as long as the owner's hold on {@code programs}; the copies themselves need no shader.
	 */
	public StagingBuffer(IndirectPrograms programs) {
		// A persistent, coherent mapping makes CPU writes visible to the GPU's copies without
		// unmapping or explicit flushes.
		int flags = GL30.GL_MAP_WRITE_BIT | GL44.GL_MAP_PERSISTENT_BIT | GL44.GL_MAP_COHERENT_BIT;
		GL45.glNamedBufferStorage(handle, CAPACITY, flags);
		map = GL45.nglMapNamedBufferRange(handle, 0, CAPACITY, flags);
		if (map == 0L) {
			throw new IllegalStateException("Could not map the indirect staging buffer");
		}
	}

	/**
	 * Queues {@code size} bytes for {@code destination} at {@code offset}; {@code write} fills
	 * them at the pointer it is given.
	 */
	public void enqueueCopy(long size, int destination, long offset, LongConsumer write) {
		// An empty or negative size queues nothing and takes no ring space.
		if (size <= 0) {
			return;
		}
		long source = allocate(size);
		if (source < 0) {
			// No ring space: the queued copies go first so a later direct write cannot be
			// overwritten by an older queued one.
			flush();
			var block = MemoryBlock.malloc(size);
			try {
				write.accept(block.ptr());
				GL42.glMemoryBarrier(GL42.GL_BUFFER_UPDATE_BARRIER_BIT);
				GL45.nglNamedBufferSubData(destination, offset, size, block.ptr());
			} finally {
				block.free();
			}
			return;
		}
		// The pointer is only valid during the call. The bytes belong to this copy until its fence
		// signals.
		write.accept(map + source);
		// Copies are stored flat, four longs each, so the last copy starts at size - 4.
		int last = copies.size() - 4;
		// A copy that continues the previous one in both ring and destination is merged into it.
		if (last >= 0 && copies.getLong(last + 1) == destination && copies.getLong(last) + copies.getLong(last + 3) == source
				&& copies.getLong(last + 2) + copies.getLong(last + 3) == offset) {
			copies.set(last + 3, copies.getLong(last + 3) + size);
			return;
		}
		copies.add(source);
		copies.add(destination);
		copies.add(offset);
		copies.add(size);
	}

	/**
	 * Queues a copy of {@code size} bytes from {@code pointer}.
	 */
	public void enqueueCopy(long pointer, long size, int destination, long offset) {
		enqueueCopy(size, destination, offset, target -> MemoryUtil.memCopy(pointer, target, size));
	}

	/**
	 * Issues every queued copy and fences the ring space they used.
	 */
	public void flush() {
		if (!copies.isEmpty()) {
			// Shader writes to the destinations (cull counts, applied commands) must finish before
			// the copies overwrite them.
			GL42.glMemoryBarrier(GL42.GL_BUFFER_UPDATE_BARRIER_BIT);
		}
		for (int i = 0; i < copies.size(); i += 4) {
			GL45.glCopyNamedBufferSubData(handle, (int) copies.getLong(i + 1), copies.getLong(i), copies.getLong(i + 2), copies.getLong(i + 3));
		}
		copies.clear();
		if (unfenced > 0) {
			// One fence covers every byte taken since the last flush, skipped ring ends included,
			// and reclaim frees the fences in that same order.
			fenced.add(new Fenced(GL32.glFenceSync(GL32.GL_SYNC_GPU_COMMANDS_COMPLETE, 0), unfenced));
			unfenced = 0;
		}
	}

	/**
	 * Frees the space of every flush whose copies the GPU has finished, without waiting.
	 */
	public void reclaim() {
		while (!fenced.isEmpty()) {
			var first = fenced.peek();
			// A zero timeout polls the fence; any other status means the fence is unfinished, and
			// reclaim stops at the first such fence.
			int status = GL32.glClientWaitSync(first.fence, 0, 0L);
			if (status != GL32.GL_ALREADY_SIGNALED && status != GL32.GL_CONDITION_SATISFIED) {
				return;
			}
			GL32.glDeleteSync(first.fence);
			fenced.poll();
			used -= first.bytes;
			// Fences cover the ring in allocation order, so moving tail by their bytes passes over
			// skipped ends and wraps at CAPACITY.
			tail = (tail + first.bytes) % CAPACITY;
		}
	}

	/**
	 * Takes {@code size} contiguous ring bytes, or returns -1 when they are not free.
	 */
	private long allocate(long size) {
		// An empty ring restarts at 0, so a write of up to CAPACITY bytes can still fit.
		if (used == 0) {
			head = 0;
			tail = 0;
		}
		// A full ring has head equal to tail, just like an empty one, so fullness is checked here
		// by used.
		if (size > CAPACITY || used == CAPACITY) {
			return -1;
		}
		long taken;
		long offset;
		if (head >= tail) {
			if (size <= CAPACITY - head) {
				offset = head;
				taken = size;
			} else if (size <= tail) {
				// The end of the ring is skipped and counted as used until this space is reclaimed.
				offset = 0;
				// For example, with head at CAPACITY - 100 and size 300, 400 bytes are taken.
				taken = CAPACITY - head + size;
			} else {
				return -1;
			}
		} else if (size <= tail - head) {
			offset = head;
			taken = size;
		} else {
			return -1;
		}
		// An allocation ending exactly at CAPACITY moves head back to 0.
		head = (offset + size) % CAPACITY;
		used += taken;
		unfenced += taken;
		return offset;
	}

	public void delete() {
		// Queued copies are issued before their source buffer is deleted.
		flush();
		for (var entry : fenced) {
			GL32.glDeleteSync(entry.fence);
		}
		fenced.clear();
		GL45.glUnmapNamedBuffer(handle);
		GL45.glDeleteBuffers(handle);
	}

	private record Fenced(long fence, long bytes) {
	}
}
