// Stand-in for Fabric API's LevelRenderEvents: the events fired at points of the game's level frame.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.fabricmc.fabric.impl.client.rendering.level.LevelRenderContextImpl;

public final class LevelRenderEvents {
	/** Fired once the level's translucent features (translucent terrain, entities, particles) are drawn. */
	public static final Event<AfterTranslucentFeatures> AFTER_TRANSLUCENT_FEATURES = EventFactory.createArrayBacked(AfterTranslucentFeatures.class,
			listeners -> context -> {
				for (AfterTranslucentFeatures listener : listeners) {
					listener.afterTranslucentFeatures(context);
				}
			});

	private LevelRenderEvents() {
	}

	@FunctionalInterface
	public interface AfterTranslucentFeatures {
		void afterTranslucentFeatures(LevelRenderContextImpl context);
	}
}
