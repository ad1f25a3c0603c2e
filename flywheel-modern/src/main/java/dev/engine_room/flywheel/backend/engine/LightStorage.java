package dev.engine_room.flywheel.backend.engine;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.longs.Long2IntLinkedOpenHashMap;

import org.lwjgl.system.MemoryUtil;

/**
 * Block and sky light of level sections for shaders that light instances per vertex: 18³ bytes per
 * section (the section and a one-block border, sky in the high nibble), and a lookup table from
 * section coordinates to slots. Sections are added only through {@link #section}; instances
 * drawn by this program carry their packed light.
 */
public final class LightStorage {
	public static final int SECTION_BYTES = 18 * 18 * 18;
	private final Long2IntLinkedOpenHashMap slots = new Long2IntLinkedOpenHashMap();
	private long data;
	private boolean changed;
	private boolean lutDirty = true;

	/**
	 * The light bytes of the section at the packed position, made on first use.
	 */
	public long section(long sectionPos) {
		int slot = slots.computeIfAbsent(sectionPos, p -> {
			// The block grows by one section per new slot, and the slot is the size before
			// insertion: the third section reallocates to 3 × 5832 bytes and gets slot 2. Realloc
			// may move the block, so pointers returned earlier go stale.
			data = MemoryUtil.nmemRealloc(data, (long) (slots.size() + 1) * SECTION_BYTES);
			lutDirty = true;
			return slots.size();
		});
		// Set on every call, even for a section that already exists.
		changed = true;
		return data + (long) slot * SECTION_BYTES;
	}

	public int sectionDataBytes() {
		return slots.size() * SECTION_BYTES;
	}

	public boolean hasSectionChanges() {
		return changed;
	}

	public long sectionDataPointer() {
		return data;
	}

	public void clearSectionChanges() {
		changed = false;
	}

	public boolean checkNeedsLutRebuildAndClear() {
		boolean dirty = lutDirty;
		lutDirty = false;
		return dirty;
	}

	/**
	 * Entries of four ints: section x, y, z and slot.
	 */
	public IntList createLut() {
		var lut = new IntArrayList();
		// Entries come in insertion order, and slots are never removed one by one, so entry n
		// holds slot n.
		for (var entry : slots.long2IntEntrySet()) {
			long pos = entry.getLongKey();
			// x is the top 22 bits, y the low 20 bits sign-extended, and z the 22 bits between
			// them.
			lut.add((int) (pos >> 42));
			lut.add((int) (pos << 44 >> 44));
			lut.add((int) (pos << 22 >> 42));
			lut.add(entry.getIntValue());
		}
		return lut;
	}

	public void delete() {
		MemoryUtil.nmemFree(data);
		// Zero lets the next section call allocate afresh.
		data = 0;
		slots.clear();
	}
}
