/*
 * Tracks which texture units a host program's samplers use and hands out free units for guest-only
 * samplers. capture marks every unit read from the program's sampler uniforms. reserve gives each
 * name its own unit, starting from the highest free one. A host sampler that lands on an already
 * reserved unit makes capture throw.
 */
package dev.engine_room.flywheel.backend.engine.shaderpack;

import dev.engine_room.flywheel.backend.gl.GlStateTracker;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.opengl.GL32;
import org.lwjgl.opengl.GL40;
import org.lwjgl.system.MemoryStack;

final class GuestSamplerUnits {
	/**
	 * One flag per combined texture image unit. A flag is set when a host sampler uses the unit or
	 * when it has been reserved.
	 */
	private final boolean[] samplerUnits;

	private final Object2IntOpenHashMap<String> privateUnits = new Object2IntOpenHashMap<>();

	GuestSamplerUnits() {
		// -1 marks a name with no unit yet. reserve relies on this.
		privateUnits.defaultReturnValue(-1);
		samplerUnits = new boolean[GL11.glGetInteger(GL20.GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS)];
	}

	static void bindTexture(int unit, int target, int texture) {
		if (unit < 0) {
			// no unit reserved
			return;
		}
		GlStateTracker.hostActiveTexture(GL13.GL_TEXTURE0 + unit);
		GlStateTracker.hostBindTexture(target, texture);
	}

	/**
	 * A type counts as a sampler when it falls between the first and last constant of one of these
	 * blocks of GL sampler types.
	 */
	private static boolean sampler(int type) {
		return (type >= GL20.GL_SAMPLER_1D && type <= GL20.GL_SAMPLER_2D_SHADOW) || (type >= GL31.GL_SAMPLER_2D_RECT && type <= GL31.GL_SAMPLER_2D_RECT_SHADOW)
				|| (type >= GL30.GL_SAMPLER_1D_ARRAY && type <= GL30.GL_SAMPLER_CUBE_SHADOW) || (type >= GL30.GL_INT_SAMPLER_1D && type <= GL31.GL_UNSIGNED_INT_SAMPLER_BUFFER)
				|| (type >= GL32.GL_SAMPLER_2D_MULTISAMPLE && type <= GL32.GL_UNSIGNED_INT_SAMPLER_2D_MULTISAMPLE_ARRAY) || (type >= GL40.GL_SAMPLER_CUBE_MAP_ARRAY && type <= GL40.GL_UNSIGNED_INT_SAMPLER_CUBE_MAP_ARRAY);
	}

	void capture(int program) {
		try (var stack = MemoryStack.stackPush()) {
			var size = stack.mallocInt(1);
			var type = stack.mallocInt(1);
			int uniforms = GL20.glGetProgrami(program, GL20.GL_ACTIVE_UNIFORMS);
			int maxName = GL20.glGetProgrami(program, GL20.GL_ACTIVE_UNIFORM_MAX_LENGTH);
			for (int i = 0; i < uniforms; i++) {
				String name = GL20.glGetActiveUniform(program, i, maxName, size, type);
				// These names are not recorded, so their units stay free for allocation.
				if (!sampler(type.get(0)) || name.startsWith("_flw_") || name.equals("flw_overlayTex")
						|| name.equals("flw_lightTex") || name.equals("flw_diffuseTex")) {
					continue;
				}
				for (int element = 0; element < size.get(0); element++) {
					// GL reports an array as "name[0]", so each element is looked up by swapping
					// the index. For example, size 3 checks [0], [1] and [2].
					String lookup = size.get(0) == 1 ? name : name.replace("[0]", "[" + element + "]");
					int location = GL20.glGetUniformLocation(program, lookup);
					if (location < 0) continue;
					int unit = GL20.glGetUniformi(program, location);
					// containsValue scans every reserved unit each time.
					if (privateUnits.containsValue(unit)) {
						throw new IllegalStateException("Shader host sampler collides with guest unit: " + name);
					}
					samplerUnits[unit] = true;
				}
			}
		}
	}

	int instanceSampler() {
		return reserve("instances");
	}

	int reserve(String name) {
		int unit = privateUnits.getInt(name);
		if (unit < 0) {
			unit = allocate();
			privateUnits.put(name, unit);
		}
		return unit;
	}

	/**
	 * Searches from the top down. For example, with 32 free units the first reservation gets 31
	 * and the next gets 30.
	 */
	private int allocate() {
		for (int unit = samplerUnits.length - 1; unit >= 0; unit--) {
			if (!samplerUnits[unit]) {
				samplerUnits[unit] = true;
				return unit;
			}
		}
		throw new IllegalStateException("Shader host program leaves no instance sampler unit");
	}

	/**
	 * Names are "oit0" up to "oit" plus count-1, so repeated calls return the same units.
	 */
	int[] guestSamplers(int count) {
		var units = new int[count];
		for (int unit = 0; unit < count; unit++) {
			units[unit] = reserve("oit" + unit);
		}
		return units;
	}
}
