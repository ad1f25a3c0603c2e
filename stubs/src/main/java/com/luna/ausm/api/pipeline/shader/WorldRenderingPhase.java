// Stand-in for ausm's world-rendering phase: what the world renderer is drawing at the moment.
package com.luna.ausm.api.pipeline.shader;

public enum WorldRenderingPhase {
	NONE,
	TERRAIN_SOLID,
	TERRAIN_CUTOUT_MIPPED,
	TERRAIN_CUTOUT,
	TERRAIN_TRANSLUCENT,
	BLOCK_ENTITIES,
	BLOCK_ENTITIES_TRANSLUCENT,
	ENTITIES,
	ENTITIES_TRANSLUCENT,
	DESTROY,
	BEACON_BEAM,
	LIGHTNING,
	ARMOR_GLINT,
	SPIDER_EYES
}
