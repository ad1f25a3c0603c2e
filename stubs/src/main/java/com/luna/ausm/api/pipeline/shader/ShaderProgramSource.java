// Stand-in for ausm's program source: where in the pack one program's stage files may be, in priority order.
package com.luna.ausm.api.pipeline.shader;

import java.util.List;

/**
 * @param candidates pack paths without extension, e.g. {@code shaders/world-1/gbuffers_terrain} then
 *                   {@code shaders/gbuffers_terrain}; the first that has the program's files is compiled
 * @param compute    whether the program is a compute program ({@code .csh}) rather than a graphics one
 *                   ({@code .vsh} and {@code .fsh}, optional {@code .gsh}, {@code .tcs} and {@code .tes})
 */
public record ShaderProgramSource(List<String> candidates, boolean compute) {
}
