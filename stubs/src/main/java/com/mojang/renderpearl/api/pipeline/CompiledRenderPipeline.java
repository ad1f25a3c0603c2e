// Stand-in for renderpearl's CompiledRenderPipeline: a render pipeline compiled for the device in use.
package com.mojang.renderpearl.api.pipeline;

public interface CompiledRenderPipeline {
}
