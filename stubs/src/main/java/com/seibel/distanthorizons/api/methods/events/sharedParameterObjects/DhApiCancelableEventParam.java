// Stand-in for Distant Horizons' DhApiCancelableEventParam: an event's value that a handler can cancel the event's action with.
package com.seibel.distanthorizons.api.methods.events.sharedParameterObjects;

public class DhApiCancelableEventParam<T> extends DhApiEventParam<T> {
	private boolean canceled;

	public DhApiCancelableEventParam(T value) {
		super(value);
	}

	/** DH skips the action the event announces. */
	public void cancelEvent() {
		canceled = true;
	}

	public boolean isEventCanceled() {
		return canceled;
	}
}
