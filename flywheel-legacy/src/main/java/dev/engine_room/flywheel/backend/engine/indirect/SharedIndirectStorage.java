package dev.engine_room.flywheel.backend.engine.indirect;

/**
 * The storage buffers every indirect culling group of one draw manager shares; each group holds
 * one {@link Slice} of each. The shaders index the whole buffers with the slices' offsets.
 */
public final class SharedIndirectStorage {
	/** Draw commands, {@link IndirectDraw#BYTES} each (internal/indirect/draw_command.glsl). */
	public final SharedStorageArena draws = new SharedStorageArena(IndirectDraw.BYTES);
	/** Instance data as words; a group packs its instances at its type's word stride. */
	public final SharedStorageArena objects = new SharedStorageArena(4);
	/** Indices of the objects that passed the cull, one list per model of a group. */
	public final SharedStorageArena indices = new SharedStorageArena(4);
	/** Model descriptors, {@link IndirectCullingGroup#MODEL_BYTES} each (internal/indirect/model_descriptor.glsl). */
	public final SharedStorageArena models = new SharedStorageArena(IndirectCullingGroup.MODEL_BYTES);
	/** The model of each object slot, one word each; 0xFFFFFFFF marks a free slot. */
	public final SharedStorageArena objectModels = new SharedStorageArena(4);

	/**
	 * Slices of these arenas must not be used after this.
	 */
	public void delete() {
		draws.delete();
		objects.delete();
		indices.delete();
		models.delete();
		objectModels.delete();
	}

	/**
	 * One group's region of a shared buffer.
	 */
	public static final class Slice {
		private final SharedStorageArena arena;
		private final SharedStorageArena.Region region;

		Slice(SharedStorageArena arena) {
			this.arena = arena;
			// A new slice has offset 0 and capacity 0, and takes space on its first
			// ensureCapacity.
			this.region = arena.region();
		}

		/** The slice's first byte in the shared buffer; it may move when the slice grows. */
		public long byteOffset() {
			// Read this again each time it is handed to a shader, because a grown slice may have
			// moved.
			return region.offset();
		}

		/** Grows the slice to at least {@code bytes}, keeping its contents. */
		void ensureCapacity(long bytes) {
			region.ensureCapacity(bytes);
		}

		/** The shared buffer, whose handle changes when the arena grows. */
		int handle() {
			// Read this on each use, since growing the arena replaces the buffer.
			return arena.buffer.handle();
		}

		void delete() {
			region.delete();
		}
	}
}
