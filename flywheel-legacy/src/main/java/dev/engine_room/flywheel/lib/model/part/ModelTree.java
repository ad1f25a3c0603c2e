package dev.engine_room.flywheel.lib.model.part;

import dev.engine_room.flywheel.api.model.Model;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.jspecify.annotations.Nullable;

/**
 * An immutable tree of model parts: each node has an optional {@link Model}, the pose it starts in
 * relative to its parent, and its children in a fixed order.
 */
public final class ModelTree {
	@Nullable
	private final Model model;
	private final Matrix4fc initialPose;
	private final ModelTree[] children;

	public ModelTree(@Nullable Model model, Matrix4fc initialPose, ModelTree[] children) {
		this.model = model;
		// Copied, so later changes to the caller's matrix do not reach the tree.
		this.initialPose = new Matrix4f(initialPose);
		// Shallow copy: the caller's array can change without affecting this node, but child nodes
		// are shared.
		this.children = children.clone();
	}

	@Nullable
	public Model model() {
		return model;
	}

	public Matrix4fc initialPose() {
		return initialPose;
	}

	public int childCount() {
		return children.length;
	}

	public ModelTree child(int index) {
		// An index outside 0 to childCount() - 1 throws.
		return children[index];
	}
}
