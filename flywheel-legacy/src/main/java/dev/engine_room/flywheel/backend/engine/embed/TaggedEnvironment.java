package dev.engine_room.flywheel.backend.engine.embed;

import dev.engine_room.flywheel.backend.compile.ContextShader;
import dev.engine_room.flywheel.backend.gl.shader.GlProgram;

import org.jspecify.annotations.Nullable;

/**
 * The world environment, optionally tagged with the render identity of what its instances draw.
 * Also packs the tags shader-pack hosts report per draw: a kind in the top four bits and a
 * signed 28-bit id below. Kinds: 1 block entity, 2 entity, 3 item, 4 block item, 5 block,
 * 6/7/8 entities routed to the spider-eyes, translucent-entities and entities programs. Tag 0
 * means untagged.
 */
public record TaggedEnvironment(@Nullable RenderIdentity identity) implements Environment {
	public static final int BLOCK_ENTITY = 1;
	public static final int ENTITY = 2;

	private static final int ID_BITS = 28;
	private static final int ID_MASK = (1 << ID_BITS) - 1;

	/** The untagged world environment. */
	public static final TaggedEnvironment GLOBAL = new TaggedEnvironment(null);

	@Override
	public ContextShader contextShader() {
		return ContextShader.DEFAULT;
	}

	@Override
	public void setupDraw(GlProgram program) {
		// World-space instances need no per-draw transform.
	}

	public static int tag(int kind, int id) {
		// Shifts bind tighter than & and |, so this is (kind << 28) | (id & ID_MASK). For example,
		// tag(2, -1) is 0x2FFFFFFF. Kinds above 15 lose their top bits.
		return kind << ID_BITS | id & ID_MASK;
	}

	public static int kind(int tag) {
		// This is an unsigned shift, so kinds 8 and up come back positive rather than
		// sign-extended.
		return tag >>> ID_BITS;
	}

	/** The id of a tag, sign-extended so -1 survives packing. */
	public static int id(int tag) {
		// 0x2FFFFFFF shifts left to 0xFFFFFFF0, then arithmetically right back to -1. Ids outside
		// the signed 28-bit range wrap.
		return tag << (32 - ID_BITS) >> (32 - ID_BITS);
	}

	/** Whether a tag names an entity, directly or routed to a dedicated program. */
	public static boolean isEntity(int tag) {
		int kind = kind(tag);
		return kind == ENTITY || isRoutedKind(kind);
	}

	/** Kinds 6 to 8 render in their own gbuffers program. */
	public static boolean isRoutedKind(int kind) {
		return kind >= 6 && kind <= 8;
	}
}
