// Stand-in for renderpearl's ShaderType: the programmable stages a render pipeline names shaders for.
package com.mojang.renderpearl.api.pipeline;

public enum ShaderType {
	VERTEX,
	FRAGMENT
}
