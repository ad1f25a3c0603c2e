// Stand-in for Distant Horizons' DhApiAfterRenderEvent: fired each frame once DH's LoD rendering is done.
package com.seibel.distanthorizons.api.methods.events.abstractEvents;

import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;

public abstract class DhApiAfterRenderEvent {
	public abstract void afterRender(DhApiEventParam<Void> event);
}
