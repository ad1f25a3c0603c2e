// Stand-in for renderpearl's FilterMode: how a sampler filters texels.
package com.mojang.renderpearl.api.textures;

public enum FilterMode {
	NEAREST
}
