package dev.engine_room.flywheel.api.event;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.multiplayer.ClientLevel;

import org.jspecify.annotations.Nullable;

/**
 * Fired when the level renderer reloads: it got a new level (null when it left the level) or its
 * resources changed. Everything made for the old renderer is dropped here.
 */
@FunctionalInterface
public interface ReloadLevelRendererCallback {
	/**
	 * Calls every listener, in registration order.
	 */
	Event<ReloadLevelRendererCallback> EVENT = EventFactory.createArrayBacked(ReloadLevelRendererCallback.class, listeners -> level -> {
		// Every listener gets the same level, null included. A listener that throws stops the
		// listeners after it.
		for (ReloadLevelRendererCallback listener : listeners) {
			listener.onReloadLevelRenderer(level);
		}
	});

	/**
	 * level is null when the renderer has left its level, so listeners must accept null.
	 */
	void onReloadLevelRenderer(@Nullable ClientLevel level);
}
