// Stand-in for Distant Horizons' DhApiEventParam: what an event hands its handlers.
package com.seibel.distanthorizons.api.methods.events.sharedParameterObjects;

public class DhApiEventParam<T> {
	public final T value;

	public DhApiEventParam(T value) {
		this.value = value;
	}
}
