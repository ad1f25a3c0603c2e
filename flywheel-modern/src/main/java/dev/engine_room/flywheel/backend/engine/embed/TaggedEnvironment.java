package dev.engine_room.flywheel.backend.engine.embed;

/**
 * The world environment. Also packs the tags shader-pack hosts report per draw: a kind in the top
 * four bits and a signed 28-bit id below. Kinds: 1 block entity, 2 entity, 3 item, 4 block item,
 * 5 block, 6/7/8 entities routed to the spider-eyes, translucent-entities and entities programs.
 * Tag 0 means untagged.
 */
public final class TaggedEnvironment implements Environment {
	public static final TaggedEnvironment GLOBAL = new TaggedEnvironment();
	public static final int ENTITY = 2;
	private static final int ID_BITS = 28;

	private TaggedEnvironment() {
	}

	@Override
	public int matrixIndex() {
		return 0;
	}

	public static int tag(int kind, int id) {
		// Keeps only the low 28 bits of the id: tag(2, 5) = 0x20000005, and an id of -1 becomes
		// 0x0FFFFFFF.
		return kind << ID_BITS | id & (1 << ID_BITS) - 1;
	}

	public static int kind(int tag) {
		// The unsigned shift keeps kinds 8 to 15 positive.
		return tag >>> ID_BITS;
	}

	/**
	 * Whether a tag names an entity, directly or routed to an entity program.
	 */
	public static boolean isEntity(int tag) {
		int kind = kind(tag);
		return kind == ENTITY || kind >= 6 && kind <= 8;
	}
}
