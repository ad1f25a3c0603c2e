// Stand-in for ausm's fixed fullscreen array: the named passes of one program array, in stage order.
package com.luna.ausm.impl.pipeline.shader;

import com.luna.ausm.api.pipeline.shader.ProgramArrayId;
import com.luna.ausm.api.pipeline.shader.RenderPass;

import java.util.List;

public record FullscreenProgramArray(ProgramArrayId id, List<RenderPass> fixedPasses) {
}
