// Stand-in for renderpearl's ColorTargetState: one colour target of a pipeline: its blending (none when empty), format and channel write mask (bits RGBA).
package com.mojang.renderpearl.api.pipeline;

import com.mojang.renderpearl.api.GpuFormat;

import java.util.Optional;

public record ColorTargetState(Optional<BlendFunction> blendFunction, GpuFormat format, int writeMask) {
}
