package dev.engine_room.flywheel.iris.engine;

import dev.engine_room.flywheel.api.material.Material;
import dev.engine_room.flywheel.api.model.Mesh;
import dev.engine_room.flywheel.api.model.Model;
import dev.engine_room.flywheel.backend.engine.embed.EmbeddedEnvironment;
import dev.engine_room.flywheel.backend.engine.embed.Environment;
import dev.engine_room.flywheel.backend.engine.embed.TaggedEnvironment;

/**
 * The Iris tags of one draw: the item id Iris reports for it ({@code currentRenderedItemId}) and
 * its draw tag (a {@link TaggedEnvironment} kind and id). Environments carry no render identity
 * here, so world draws are untagged and embedded ones (block structures) are tagged as blocks of
 * unknown id.
 */
public record GuestDrawTags(int itemTag, int drawTag) {
	/**
	 * Zero item and zero draw tag mean no tag; both results are shared constants, so of allocates
	 * nothing.
	 */
	private static final GuestDrawTags UNTAGGED = new GuestDrawTags(0, 0);
	/**
	 * Kind 5 with id -1, a block of unknown id, shared by every embedded draw.
	 */
	private static final GuestDrawTags BLOCK = new GuestDrawTags(0, TaggedEnvironment.tag(5, -1));

	public static GuestDrawTags of(Environment environment, Model model, Material material, Mesh mesh) {
		// Only the environment's type decides the tags.
		return environment instanceof EmbeddedEnvironment ? BLOCK : UNTAGGED;
	}
}
