package dev.engine_room.flywheel.iris.compile;

import dev.engine_room.flywheel.iris.experimental.PackPrograms;

import java.util.List;

import net.irisshaders.iris.gl.blending.AlphaTest;
import net.irisshaders.iris.gl.blending.BlendMode;
import net.irisshaders.iris.gl.blending.BufferBlendInformation;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.shaderpack.programs.ProgramSource;
import net.minecraft.client.Minecraft;

import org.jspecify.annotations.Nullable;

/**
 * Maps Flywheel program keys to the pack's programs: the contract program the pack authors for the
 * key's role when it has one, else the native program the role borrows.
 */
public final class GuestProgramResolver {
	private GuestProgramResolver() {
	}

	private static PackPrograms programs(IrisRenderingPipeline pipeline) {
		// The cast goes through Object because programs is not statically a PackPrograms. At run
		// time it must implement it, or this throws ClassCastException.
		return (PackPrograms) (Object) pipeline.resolver.programs;
	}

	/**
	 * The pack's contract properties when it enables forward OIT for the pass, else null.
	 */
	public static @Nullable ContractProperties oitProperties(@Nullable IrisRenderingPipeline pipeline, boolean shadow) {
		if (pipeline == null) return null;
		// The pack properties are parsed again on every call.
		var properties = new ContractProperties(pipeline.pack.properties());
		return properties.oit(shadow).enabled() ? properties : null;
	}

	/**
	 * OIT passes never write depth; the composite fills it afterwards.
	 */
	public static boolean depthWrite(@Nullable IrisRenderingPipeline pipeline, ProgramKey key, boolean requested) {
		// Depth is written only when it was requested and the key has no OIT pass.
		return requested && key.oit() == null;
	}

	public static Resolved resolve(IrisRenderingPipeline pipeline, ProgramKey key) {
		var source = programs(pipeline).flywheel$contractSource(ContractProgram.of(key));
		// A contract source keeps the key and resolves its contract by the source's name.
		if (source != null) return new Resolved(key, ContractProgram.byName(source.getName()), source);
		var id = key.role().programId;
		// The fallback uses the native form of the key with no contract. It throws if the pack
		// lacks the role's program.
		return new Resolved(key.forNative(), null, pipeline.resolver.resolve(id)
				.orElseThrow(() -> new IllegalStateException("Shader pack has no program for " + id)));
	}

	/**
	 * Pack directives win over the key's cutout; contract programs blend as the properties say,
	 * native ones as their directives say (null keeps the material's blend). Single-channel albedo
	 * (glyph coverage) is read as grayscale.
	 */
	public static State state(IrisRenderingPipeline pipeline, ProgramKey key, @Nullable ContractProgram contract, ProgramSource source) {
		var directives = source.getDirectives();
		var alpha = directives.getAlphaTestOverride().orElse(key.alphaTest());
		var texture = Minecraft.getInstance().getTextureManager().getTexture(key.material().texture()).getTextureView();
		// A texture with no view is not treated as grayscale.
		var grayscale = texture != null && texture.texture().getFormat().componentCount() == 1;
		if (contract != null) {
			var properties = new ContractProperties(pipeline.pack.properties());
			var blend = properties.blend(contract);
			// The blend from the properties wins, then the pack directive, else null.
			return new State(alpha, grayscale, blend != null ? blend : directives.getBlendModeOverride().orElse(null), properties.bufferBlend(contract));
		}
		return new State(alpha, grayscale, directives.getBlendModeOverride().orElse(null), directives.getBufferBlendOverrides());
	}

	public record Resolved(ProgramKey program, @Nullable ContractProgram contract, ProgramSource source) {
	}

	public record State(AlphaTest alpha, boolean grayscale, BlendMode.@Nullable Override blend, List<BufferBlendInformation> bufferBlends) {
	}
}
