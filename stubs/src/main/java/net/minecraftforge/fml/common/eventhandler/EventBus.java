// Stand-in for Forge's EventBus: calls the @SubscribeEvent methods of registered objects (or classes, for static methods) with the events posted to it.
package net.minecraftforge.fml.common.eventhandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class EventBus {
	private record Listener(Object owner, Method method) {
	}

	private final List<Listener> listeners = new ArrayList<>();

	/** Registers the static handlers of a Class, or the instance handlers of any other object. */
	public void register(Object target) {
		// Registering the same target twice adds its handlers twice here; Forge ignores a repeated
		// target.
		boolean statics = target instanceof Class<?>;
		Class<?> type = statics ? (Class<?>) target : target.getClass();
		for (Method method : type.getMethods()) {
			if (method.isAnnotationPresent(SubscribeEvent.class) && method.getParameterCount() == 1
					&& Event.class.isAssignableFrom(method.getParameterTypes()[0])
					&& Modifier.isStatic(method.getModifiers()) == statics) {
				listeners.add(new Listener(statics ? null : target, method));
			}
		}
	}

	/** Hands the event to every handler taking its type; returns false (nothing is cancelable here). */
	public boolean post(Event event) {
		for (Listener listener : listeners) {
			if (listener.method.getParameterTypes()[0].isInstance(event)) {
				try {
					listener.method.invoke(listener.owner, event);
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				} catch (InvocationTargetException e) {
					if (e.getCause() instanceof RuntimeException runtime) {
						throw runtime;
					}
					throw new IllegalStateException(e.getCause());
				}
			}
		}
		return false;
	}
}
