// Stand-in for Fabric API's EventFactory: makes events that keep their listeners in an array and build their invoker from it.
package net.fabricmc.fabric.api.event;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.function.Function;

public final class EventFactory {
	private EventFactory() {
	}

	/**
	 * An event whose invoker is {@code invokerFactory} applied to the listeners (an array of
	 * {@code type}), rebuilt on each registration; with no listeners it gets the empty array.
	 */
	public static <T> Event<T> createArrayBacked(Class<? super T> type, Function<T[], T> invokerFactory) {
		return new ArrayBacked<>(type, invokerFactory);
	}

	private static final class ArrayBacked<T> extends Event<T> {
		private final Function<T[], T> invokerFactory;
		private T[] listeners;

		@SuppressWarnings("unchecked")
		ArrayBacked(Class<? super T> type, Function<T[], T> invokerFactory) {
			this.invokerFactory = invokerFactory;
			this.listeners = (T[]) Array.newInstance(type, 0);
			this.invoker = invokerFactory.apply(listeners);
		}

		@Override
		public synchronized void register(T listener) {
			if (listener == null) {
				throw new NullPointerException("listener");
			}
			listeners = Arrays.copyOf(listeners, listeners.length + 1);
			listeners[listeners.length - 1] = listener;
			invoker = invokerFactory.apply(listeners);
		}
	}
}
