// Stand-in for Fabric API's Event: a callback of type T that listeners register with, invoked as one through its invoker.
package net.fabricmc.fabric.api.event;

/**
 * Unlike Fabric API's Event, this stub has no phases: listeners run only in the order they
 * registered.
 */
public abstract class Event<T> {
	/** Calls every registered listener; replaced whenever one registers. */
	protected volatile T invoker;

	/** The callback that calls every listener registered so far, in registration order. */
	public final T invoker() {
		return invoker;
	}

	/** Adds a listener, called after those registered before it. */
	public abstract void register(T listener);
}
