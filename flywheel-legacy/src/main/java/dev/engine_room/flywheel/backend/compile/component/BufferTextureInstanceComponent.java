package dev.engine_room.flywheel.backend.compile.component;

import dev.engine_room.flywheel.api.instance.InstanceType;

/**
 * Reads instances of one type from the R32UI buffer texture {@code _flw_instances}, instances
 * packed one after another in whole words. Defines the sampler and
 * {@code FlwInstance _flw_unpackInstance(int index)}.
 */
public final class BufferTextureInstanceComponent {
	private final int words;

	public BufferTextureInstanceComponent(InstanceType<?> type) {
		this.words = InstanceStructComponent.words(type);
	}

	public String source() {
		// Instance i starts at texel i * words. With 3 words per instance, instance 2 reads texels
		// 6, 7 and 8, one word per texel in the red channel.
		return "uniform usamplerBuffer _flw_instances;\n"
				+ "FlwInstance _flw_unpackInstance(int index) {\n"
				+ "    FlwInstance instance;\n"
				+ "    int base = index * " + words + ";\n"
				+ "    for (int i = 0; i < " + words + "; i++) {\n"
				+ "        instance.data[i] = texelFetch(_flw_instances, base + i).r;\n"
				+ "    }\n"
				+ "    return instance;\n"
				+ "}\n";
	}
}
