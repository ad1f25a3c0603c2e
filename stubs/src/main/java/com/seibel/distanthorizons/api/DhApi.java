// Stand-in for Distant Horizons' DhApi: the API's entry: the event bus, and the objects DH hands out once started (Delayed).
package com.seibel.distanthorizons.api;

import com.seibel.distanthorizons.api.interfaces.config.IDhApiConfig;
import com.seibel.distanthorizons.api.interfaces.data.IDhApiTerrainDataRepo;
import com.seibel.distanthorizons.api.interfaces.render.IDhApiRenderProxy;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiWorldProxy;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DhApi {
	/** DH's event bus. */
	public static final Events events = new Events();

	private DhApi() {
	}

	/** Set by DH when it starts (null before). */
	public static final class Delayed {
		public static IDhApiRenderProxy renderProxy;
		public static IDhApiConfig configs;
		public static IDhApiWorldProxy worldProxy;
		public static IDhApiTerrainDataRepo terrainRepo;

		private Delayed() {
		}
	}

	/** Handlers by the event class they were bound as; DH calls them, in bind order, each time that event fires. */
	public static final class Events {
		private final Map<Class<?>, List<Object>> handlers = new ConcurrentHashMap<>();

		/** Binds the handler (an instance of the abstract event class) to that event. */
		public <T> void bind(Class<T> event, T handler) {
			handlers.computeIfAbsent(event, key -> new CopyOnWriteArrayList<>()).add(event.cast(handler));
		}

		/** DH's side: the handlers bound to the event. */
		@SuppressWarnings("unchecked")
		public <T> List<T> handlers(Class<T> event) {
			return (List<T>) handlers.getOrDefault(event, List.of());
		}
	}
}
