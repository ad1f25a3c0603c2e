// Stand-in for Distant Horizons' DhApiBeforeApplyShaderRenderEvent: fired each frame after DH has drawn its LoDs and before it applies them onto the game's image; cancelling skips that step.
package com.seibel.distanthorizons.api.methods.events.abstractEvents;

import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiCancelableEventParam;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiRenderParam;

public abstract class DhApiBeforeApplyShaderRenderEvent {
	public abstract void beforeRender(DhApiCancelableEventParam<DhApiRenderParam> event);
}
