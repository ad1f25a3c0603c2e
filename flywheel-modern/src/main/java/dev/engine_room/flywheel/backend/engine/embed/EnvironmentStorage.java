package dev.engine_room.flywheel.backend.engine.embed;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.lwjgl.system.MemoryUtil;

/**
 * The matrices of the tracked embedded environments, one 112-byte slot each (pose, then the
 * normal matrix as three std430 vec4 columns), slot 0 the world's identity.
 */
public final class EnvironmentStorage {
	public static final int SLOT_BYTES = 112;
	public final Arena arena = new Arena();
	private final List<EmbeddedEnvironment> environments = new ArrayList<>();

	public void track(Environment environment) {
		// A nonzero index means already tracked, so tracking again is a no-op. The first
		// environment gets 1 because slot 0 is the identity.
		if (environment instanceof EmbeddedEnvironment embedded && embedded.matrixIndex == 0) {
			environments.add(embedded);
			embedded.matrixIndex = environments.size();
		}
	}

	/**
	 * Writes every slot from the environments' current matrices.
	 */
	public void flush() {
		// One extra slot for the identity at 0.
		arena.ensure(environments.size() + 1);
		write(arena.indexToPointer(0), new Matrix4f(), new Matrix3f());
		for (var environment : environments) {
			write(arena.indexToPointer(environment.matrixIndex), environment.pose(), environment.normal());
		}
	}

	private static void write(long ptr, Matrix4f pose, Matrix3f normal) {
		pose.getToAddress(ptr);
		for (int c = 0; c < 3; c++) {
			for (int r = 0; r < 4; r++) {
				// Normal column c starts at 64 + 16c, with the fourth float 0 as std430 padding.
				MemoryUtil.memPutFloat(ptr + 64 + c * 16 + r * 4, r < 3 ? normal.get(c, r) : 0);
			}
		}
	}

	public void delete() {
		arena.free();
	}

	/**
	 * A growing block of native memory in fixed slots.
	 */
	public static final class Arena {
		private long ptr;
		private int slots;

		void ensure(int count) {
			if (count > slots) {
				// Grows to at least double: 3 slots needing 4 becomes 6.
				slots = Math.max(count, slots * 2);
				// Reallocating from 0 allocates fresh. New slots are not cleared until flush
				// writes them.
				ptr = MemoryUtil.nmemRealloc(ptr, (long) slots * SLOT_BYTES);
			}
		}

		public long byteCapacity() {
			return (long) slots * SLOT_BYTES;
		}

		public long indexToPointer(int index) {
			return ptr + (long) index * SLOT_BYTES;
		}

		void free() {
			MemoryUtil.nmemFree(ptr);
			ptr = 0;
			slots = 0;
		}
	}
}
