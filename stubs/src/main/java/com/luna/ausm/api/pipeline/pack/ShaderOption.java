// Stand-in for ausm's shader option: one `#define` the pack menu can change, with its default and allowed values.
package com.luna.ausm.api.pipeline.pack;

import java.util.List;

/**
 * @param values the values listed in the define's trailing {@code // [a b c]} comment; empty for a toggle
 * @param toggle whether the option is an on/off define rather than a valued one
 */
public record ShaderOption(String name, String defaultValue, List<String> values, boolean toggle, String path) {
}
