package dev.engine_room.flywheel.lib.model;

import dev.engine_room.flywheel.api.model.Model;
import dev.engine_room.flywheel.lib.model.part.ModelTree;

import java.util.List;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

import org.joml.Vector4fc;

/**
 * Marker wrapping a {@link Model} with the item and metadata that produced it. Meshes and the
 * bounding sphere are taken from the delegate unchanged.
 */
public record ItemTaggedModel(Model delegate, Item item, int metadata) implements Model {
	/**
	 * Metadata defaults to 0 when only the item is given.
	 */
	public ItemTaggedModel(Model delegate, Item item) {
		this(delegate, item, 0);
	}

	public ItemTaggedModel(Model delegate, ItemStack stack) {
		this(delegate, stack.func_77973_b(), stack.func_77960_j());
	}

	/**
	 * Rebuilds the whole tree recursively with the same poses, tagging every non-null model with
	 * the stack's item and metadata.
	 */
	public static ModelTree tag(ModelTree tree, ItemStack stack) {
		ModelTree[] kids = new ModelTree[tree.childCount()];
		for (int i = 0; i < kids.length; i++) {
			kids[i] = tag(tree.child(i), stack);
		}
		Model model = tree.model();

		// Nodes without a model stay null rather than being wrapped.
		return new ModelTree(model == null ? null : new ItemTaggedModel(model, stack), tree.initialPose(), kids);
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
