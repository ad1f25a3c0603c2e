package dev.engine_room.flywheel.impl.visualization.storage;

import dev.engine_room.flywheel.api.visual.EntityVisual;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.impl.extension.TileEntityExtension;

import it.unimi.dsi.fastutil.objects.Reference2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.ReferenceOpenHashSet;

import java.util.Collection;

import org.jspecify.annotations.Nullable;

/**
 * The visuals of one kind of object in a level, keyed by identity. The storage follows the
 * level's list of loaded objects: {@link #sync} creates visuals for the objects that appeared and
 * are accepted, and deletes those of objects that left or are no longer accepted.
 */
public abstract class Storage<T> {
	/**
	 * Linked map, so sync updates visuals in the order they were created. Keys are compared by
	 * identity, not equals.
	 */
	private final Reference2ObjectLinkedOpenHashMap<T, Object> visuals = new Reference2ObjectLinkedOpenHashMap<>();
	/** Objects for which creation returned null; asked again once they leave and come back. */
	private final ReferenceOpenHashSet<T> declined = new ReferenceOpenHashSet<>();

	/**
	 * Creates the visual of an object, or returns null when it gets none.
	 */
	protected abstract @Nullable Object createRaw(VisualizationContext ctx, T obj, float partialTick);

	/**
	 * Whether the object may have a visual right now.
	 */
	public abstract boolean willAccept(T obj);

	/**
	 * Brings the storage in line with the loaded objects, then updates every visual.
	 */
	public void sync(VisualizationContext ctx, Collection<? extends T> loaded, float partialTick) {
		// Holds only accepted objects. Every visual whose object is missing here is deleted below.
		var present = new ReferenceOpenHashSet<T>(loaded.size());
		for (T obj : loaded) {
			if (!willAccept(obj)) {
				continue;
			}
			present.add(obj);
			// A declined object is not asked again while it stays loaded and accepted.
			if (visuals.containsKey(obj) || declined.contains(obj)) {
				continue;
			}
			Object visual = createRaw(ctx, obj, partialTick);
			if (visual == null) {
				declined.add(obj);
			} else {
				visuals.put(obj, visual);
			}
		}
		// Forgets declines for objects that left or stopped being accepted, so they are asked
		// again if they return.
		declined.retainAll(present);
		// fastIterator may reuse one entry object, so entries must not be kept past the next call.
		var iterator = visuals.reference2ObjectEntrySet().fastIterator();
		while (iterator.hasNext()) {
			var entry = iterator.next();
			if (present.contains(entry.getKey())) {
				update(entry.getValue(), partialTick);
			} else {
				// Deleted before removal, so no visual leaves the map undeleted.
				delete(entry.getValue());
				iterator.remove();
			}
		}
	}

	/**
	 * The visual of an object, or null when it has none.
	 */
	public @Nullable Object visual(T obj) {
		return visuals.get(obj);
	}

	/**
	 * Deletes every visual.
	 */
	public void delete() {
		for (Object visual : visuals.values()) {
			delete(visual);
		}
		visuals.clear();
		declined.clear();
	}

	/**
	 * Visuals of any other type are stored but never updated or deleted.
	 */
	private static void update(Object visual, float partialTick) {
		if (visual instanceof EntityVisual<?> entityVisual) {
			entityVisual.update(partialTick);
		} else if (visual instanceof TileEntityExtension.Visual tileVisual) {
			tileVisual.update(partialTick);
		}
	}

	private static void delete(Object visual) {
		if (visual instanceof EntityVisual<?> entityVisual) {
			entityVisual.delete();
		} else if (visual instanceof TileEntityExtension.Visual tileVisual) {
			tileVisual.delete();
		}
	}
}
