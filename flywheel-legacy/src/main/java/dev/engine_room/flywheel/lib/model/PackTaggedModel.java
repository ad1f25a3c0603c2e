package dev.engine_room.flywheel.lib.model;

import dev.engine_room.flywheel.api.model.Model;
import dev.engine_room.flywheel.lib.model.part.ModelTree;

import java.util.List;

import org.joml.Vector4fc;

/**
 * Marker wrapping a {@link Model} with the {@link PackIdentity} list it belongs to. Meshes and the
 * bounding sphere are taken from the delegate unchanged.
 */
public record PackTaggedModel(Model delegate, List<PackIdentity> identities) implements Model {
	/**
	 * The copy also rejects null elements and a null list.
	 */
	public PackTaggedModel {
		// Defensive copy so the list can never be mutated after construction.
		identities = List.copyOf(identities);
	}

	/**
	 * Strips any stack of {@link PackTaggedModel} / {@link ItemTaggedModel} wrappers from
	 * {@code model}, returning the undecorated model.
	 */
	public static Model unwrap(Model model) {
		Model current = model;
		for (;;) {
			if (current instanceof PackTaggedModel tagged) {
				current = tagged.delegate();
			} else if (current instanceof ItemTaggedModel tagged) {
				current = tagged.delegate();
			} else {
				return current;
			}
		}
	}

	/**
	 * Walks a {@link ModelTree} and wraps every piece's {@link Model} in a {@link PackTaggedModel}
	 * carrying {@code identities}, keeping the initial poses.
	 */
	public static ModelTree tag(ModelTree tree, List<PackIdentity> identities) {
		var children = new ModelTree[tree.childCount()];
		for (int i = 0; i < children.length; i++) {
			children[i] = tag(tree.child(i), identities);
		}
		Model model = tree.model();

		// Nodes without a model stay null rather than being wrapped.
		return new ModelTree(model == null ? null : new PackTaggedModel(model, identities), tree.initialPose(), children);
	}

	@Override
	public List<ConfiguredMesh> meshes() {
		return this.delegate.meshes();
	}

	@Override
	public Vector4fc boundingSphere() {
		return this.delegate.boundingSphere();
	}
}
