// Stand-in for Iris's FramebufferDescription: the formats of a pass's colour targets and of its depth target (null for none).
package net.irisshaders.iris.backend;

import com.mojang.renderpearl.api.GpuFormat;

import java.util.List;

public record FramebufferDescription(List<GpuFormat> colorFormats, GpuFormat depthFormat) {
}
