package dev.engine_room.flywheel.backend.compile.component;

import dev.engine_room.flywheel.api.instance.InstanceType;

/**
 * Reads an instance of one type from the {@code _flw_instances} storage buffer, declared by the
 * including program as {@code uint _flw_instances[]}. For list index {@code i} this defines
 * {@code FlwInstance_i _flw_unpackInstance_i(uint base)}, where base is the instance's first word.
 */
public final class SsboInstanceComponent {
	private final int index;
	private final int words;

	public SsboInstanceComponent(InstanceType<?> type, int index) {
		this.index = index;
		this.words = InstanceStructComponent.words(type);
	}

	public String source() {
		// The struct must come from an InstanceStructComponent named with the same index suffix,
		// or the generated code refers to an undeclared type.
		var struct = "FlwInstance_" + index;
		return struct + " _flw_unpackInstance_" + index + "(uint base) {\n"
				+ "    " + struct + " instance;\n"
				+ "    for (uint i = 0u; i < " + words + "u; i++) {\n"
				+ "        instance.data[i] = _flw_instances[base + i];\n"
				+ "    }\n"
				+ "    return instance;\n"
				+ "}\n";
	}
}
