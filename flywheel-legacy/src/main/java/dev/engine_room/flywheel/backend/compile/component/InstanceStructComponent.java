package dev.engine_room.flywheel.backend.compile.component;

import dev.engine_room.flywheel.api.instance.InstanceType;

/**
 * Declares the GLSL struct holding one instance of a type. The layout gives only a byte size, so
 * the struct holds the instance's raw 32-bit words, {@code uint data[n]}, in memory order; the
 * type's shaders decode their fields from them (e.g. {@code uintBitsToFloat(instance.data[0])}).
 */
public final class InstanceStructComponent {
	private static final String DEFAULT_NAME = "FlwInstance";

	/**
	 * Indirect cull programs pass FlwInstance_0 here, to match the name SsboInstanceComponent uses
	 * for index 0.
	 */
	private final String name;
	private final int words;

	public InstanceStructComponent(InstanceType<?> type) {
		this(type, DEFAULT_NAME);
	}

	public InstanceStructComponent(InstanceType<?> type, String name) {
		this.name = name;
		this.words = words(type);
	}

	/**
	 * Words per instance, the byte size rounded up to whole words; at least one, as GLSL has no
	 * empty arrays.
	 */
	static int words(InstanceType<?> type) {
		// Rounds up to whole words: 10 bytes give 3 words, 12 give 3, and 0 gives 1.
		return Math.max(1, (type.layout().byteSize() + 3) / 4);
	}

	public String source() {
		return "struct " + name + " {\n    uint data[" + words + "];\n};\n";
	}
}
