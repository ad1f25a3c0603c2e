package dev.engine_room.flywheel.iris.compile;

import com.mojang.renderpearl.api.GpuFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import net.irisshaders.iris.gl.blending.BlendMode;
import net.irisshaders.iris.gl.blending.BufferBlendInformation;

import org.jspecify.annotations.Nullable;

/**
 * The pack's shaders.properties entries for its contract programs: {@code blend.<program>[.colortexN]}
 * and the forward OIT group {@code oit.gbuffers} / {@code oit.shadow} (falling back to {@code oit})
 * with {@code <group>.coefficientRanks} and {@code <group>.colortexN.format}.
 */
public final class ContractProperties {
	private final Properties values;

	public ContractProperties(Properties values) {
		this.values = values;
	}

	private @Nullable String get(String key) {
		var value = values.getProperty(key);
		return value == null ? null : value.strip();
	}

	/**
	 * The program-wide blend, null when the pack sets none; "off" gives an override without blending.
	 */
	public BlendMode.@Nullable Override blend(ContractProgram program) {
		var value = get("blend." + program.sourceName);
		return value == null ? null : new BlendMode.Override(BlendMode.parse(value));
	}

	public List<BufferBlendInformation> bufferBlend(ContractProgram program) {
		var result = new ArrayList<BufferBlendInformation>();
		var prefix = "blend." + program.sourceName + (program.sourceName.startsWith("clrwl_shadow") ? ".shadowcolor" : ".colortex");
		for (int buffer = 0; buffer < 16; buffer++) {
			var value = get(prefix + buffer);
			if (value != null) result.add(new BufferBlendInformation(buffer, BlendMode.parse(value)));
		}
		return result;
	}

	/**
	 * Forward OIT settings of the gbuffers or shadow pass. It is on only when the key is "true";
	 * ranks default to one set of rank 2 and accumulators to RGBA16F.
	 */
	public Oit oit(boolean shadow) {
		var group = shadow ? "oit.shadow" : "oit.gbuffers";
		var explicit = get(group);
		if (explicit == null) explicit = get("oit");
		var rankList = get(group + ".coefficientRanks");
		int[] ranks = rankList == null ? new int[]{2} : Arrays.stream(rankList.split(","))
				.filter(rank -> !rank.isBlank()).mapToInt(rank -> Integer.parseInt(rank.strip())).toArray();
		for (int rank : ranks) GuestOitCodegen.layers(rank);
		return new Oit(Boolean.parseBoolean(explicit), ranks, group + (shadow ? ".shadowcolor" : ".colortex"));
	}

	public final class Oit {
		private final boolean enabled;
		private final int[] ranks;
		private final String prefix;

		private Oit(boolean enabled, int[] ranks, String prefix) {
			this.enabled = enabled;
			this.ranks = ranks;
			this.prefix = prefix;
		}

		public boolean enabled() {
			return enabled;
		}

		/**
		 * The rank (1-3) of each coefficient set; set i drives the transmittance of output slot i
		 * (the last set serving the remaining slots).
		 */
		public int[] ranks() {
			return ranks.clone();
		}

		public Accumulate accumulate(int buffer) {
			var format = get(prefix + buffer + ".format");
			return new Accumulate(format == null ? Format.RGBA16F : Format.valueOf(format.toUpperCase(Locale.ROOT)));
		}
	}

	public record Accumulate(Format format) {
	}

	public enum Format {
		RGBA8(GpuFormat.RGBA8_UNORM),
		RGBA16F(GpuFormat.RGBA16_FLOAT),
		RGBA32F(GpuFormat.RGBA32_FLOAT);

		private final GpuFormat format;

		Format(GpuFormat format) {
			this.format = format;
		}

		public GpuFormat toGpuFormat() {
			return format;
		}
	}
}
