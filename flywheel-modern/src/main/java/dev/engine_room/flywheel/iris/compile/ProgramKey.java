package dev.engine_room.flywheel.iris.compile;

import dev.engine_room.flywheel.api.instance.InstanceType;
import dev.engine_room.flywheel.api.material.Material;
import dev.engine_room.flywheel.api.material.Transparency;
import dev.engine_room.flywheel.lib.material.CutoutShaders;

import java.util.Locale;

import net.irisshaders.iris.gl.blending.AlphaTest;
import net.irisshaders.iris.gl.blending.AlphaTests;

import org.jspecify.annotations.Nullable;

/**
 * What a guest shader program depends on. Indirect keys carry no instance type (the program
 * reads every type) but the type-id generation; native keys borrow the pack's own program rather
 * than its contract program.
 */
public record ProgramKey(PackRole role, boolean indirect, @Nullable InstanceType<?> type, Material material, boolean embedded,
		boolean crumbling, int generation, @Nullable OitPass oit, boolean nativeProgram) {
	/**
	 * New keys have no OIT pass and use the contract program; withOit and forNative set those.
	 */
	public static ProgramKey of(PackRole role, boolean indirect, @Nullable InstanceType<?> type, Material material, boolean embedded,
			boolean crumbling, int generation) {
		return new ProgramKey(role, indirect, type, material, embedded, crumbling, generation, null, false);
	}

	public ProgramKey withOit(OitPass pass) {
		return new ProgramKey(role, indirect, type, material, embedded, crumbling, generation, pass, nativeProgram);
	}

	public ProgramKey forNative() {
		return new ProgramKey(role, indirect, type, material, embedded, crumbling, generation, oit, true);
	}

	/**
	 * Whether the material blends, so the shadow pass uses the translucent shadow contract.
	 */
	boolean translucent() {
		var transparency = material.transparency();
		// Crumbling counts as non-blending here even though it is not opaque.
		return transparency != Transparency.OPAQUE && transparency != Transparency.CRUMBLING;
	}

	/**
	 * The material's cutout: none when it discards nothing, else 0.1.
	 */
	public AlphaTest alphaTest() {
		// Every cutout other than OFF maps to the same 0.1 threshold, whatever its own cutoff.
		return material.cutout().equals(CutoutShaders.OFF) ? AlphaTests.OFF : AlphaTests.ONE_TENTH_ALPHA;
	}

	/**
	 * A name unique among the variants of one key family, safe as a program name.
	 */
	public String cacheName() {
		// Indirect keys name the generation, others the type's identity hash. TERRAIN indirect,
		// generation 3, embedded, no OIT, material hash 1a2b gives
		// "terrain_indirect3_embedded_1a2b". Locale.ROOT keeps the lowercasing independent of the
		// default locale.
		return (role.name() + (nativeProgram ? "_native" : "") + (indirect ? "_indirect" + generation : "_" + Integer.toHexString(System.identityHashCode(type)))
				+ (embedded ? "_embedded" : "") + (crumbling ? "_crumbling" : "") + (oit == null ? "" : "_" + oit.name())
				+ "_" + Integer.toHexString(material.hashCode())).toLowerCase(Locale.ROOT);
	}
}
