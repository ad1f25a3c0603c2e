/*
 * Wraps a linked GL program handle, binding it through the state tracker and setting its uniforms
 * by name. Each setter gets the location from a per-program cache and returns early when it is
 * negative. Otherwise it writes with the per-program call when GL 4.1 or separate shader objects
 * are present, or else with the plain call, which acts on the bound program. Without per-program
 * calls, the program must therefore be bound before any setter runs. delete frees the program and
 * empties the cache.
 */
package dev.engine_room.flywheel.backend.gl.shader;

import org.joml.Matrix3fc;
import org.joml.Matrix4fc;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL41;
import org.lwjgl.system.MemoryStack;

import dev.engine_room.flywheel.backend.gl.GlCompat;
import dev.engine_room.flywheel.backend.gl.GlStateTracker;
import dev.engine_room.flywheel.backend.gl.GlTextureUnit;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

/**
 * A linked GL program. Uniforms are set by name; names the linker dropped have location -1 and
 * their setters do nothing.
 */
public class GlProgram {
	/** Per-program uniform setters (GL 4.1) work whether or not the program is bound. */
	private static final boolean PROGRAM_UNIFORMS = GlCompat.CAPABILITIES.OpenGL41 || GlCompat.CAPABILITIES.GL_ARB_separate_shader_objects;

	private final int handle;
	/**
	 * Maps each uniform name to the location GL gave it; a cached -1 is a real answer and means
	 * the uniform is inactive.
	 */
	private final Object2IntOpenHashMap<String> locations = new Object2IntOpenHashMap<>();

	public GlProgram(int handle) {
		this.handle = handle;
	}

	public int handle() {
		return handle;
	}

	public void bind() {
		// Goes through the tracker, so inside a restore scope a bind of the program already cached
		// as current is skipped.
		GlStateTracker.bindProgram(handle);
	}

	/** Binds a program by handle, for programs the backend does not wrap. */
	public static void bind(int program) {
		GlStateTracker.bindProgram(program);
	}

	/** The uniform's location, looked up by name once and cached; -1 when it is not active. */
	public int getUniformLocation(String name) {
		// Integer.MIN_VALUE marks a name never looked up, as distinct from a cached -1. An
		// inactive name such as "foo" is queried once, caches -1, and later calls return -1 from
		// the map.
		int location = locations.getOrDefault(name, Integer.MIN_VALUE);
		if (location == Integer.MIN_VALUE) {
			location = GL20.glGetUniformLocation(handle, name);
			locations.put(name, location);
		}
		return location;
	}

	public void setInt(String name, int value) {
		int location = getUniformLocation(name);
		if (location < 0) return;
		if (PROGRAM_UNIFORMS) GL41.glProgramUniform1i(handle, location, value);
		else GL20.glUniform1i(location, value);
	}

	public void setUInt(String name, int value) {
		int location = getUniformLocation(name);
		if (location < 0) return;
		if (PROGRAM_UNIFORMS) GL41.glProgramUniform1ui(handle, location, value);
		else GL30.glUniform1ui(location, value);
	}

	public void setUVec2(String name, int x, int y) {
		int location = getUniformLocation(name);
		if (location < 0) return;
		if (PROGRAM_UNIFORMS) GL41.glProgramUniform2ui(handle, location, x, y);
		else GL30.glUniform2ui(location, x, y);
	}

	public void setFloat(String name, float value) {
		int location = getUniformLocation(name);
		if (location < 0) return;
		if (PROGRAM_UNIFORMS) GL41.glProgramUniform1f(handle, location, value);
		else GL20.glUniform1f(location, value);
	}

	public void setVec2(String name, float x, float y) {
		int location = getUniformLocation(name);
		if (location < 0) return;
		if (PROGRAM_UNIFORMS) GL41.glProgramUniform2f(handle, location, x, y);
		else GL20.glUniform2f(location, x, y);
	}

	public void setVec3(String name, float x, float y, float z) {
		int location = getUniformLocation(name);
		if (location < 0) return;
		if (PROGRAM_UNIFORMS) GL41.glProgramUniform3f(handle, location, x, y, z);
		else GL20.glUniform3f(location, x, y, z);
	}

	public void setMat3(String name, Matrix3fc matrix) {
		int location = getUniformLocation(name);
		if (location < 0) return;
		try (var stack = MemoryStack.stackPush()) {
			// JOML writes the matrix column-major into the 9-float stack buffer, which is why
			// transpose is false; the buffer is freed when the try block pops the stack.
			var values = matrix.get(stack.mallocFloat(9));
			if (PROGRAM_UNIFORMS) GL41.glProgramUniformMatrix3fv(handle, location, false, values);
			else GL20.glUniformMatrix3fv(location, false, values);
		}
	}

	public void setMat4(String name, Matrix4fc matrix) {
		int location = getUniformLocation(name);
		if (location < 0) return;
		try (var stack = MemoryStack.stackPush()) {
			var values = matrix.get(stack.mallocFloat(16));
			if (PROGRAM_UNIFORMS) GL41.glProgramUniformMatrix4fv(handle, location, false, values);
			else GL20.glUniformMatrix4fv(location, false, values);
		}
	}

	/** Points a sampler uniform at a texture unit. */
	public void setSamplerBinding(String name, GlTextureUnit unit) {
		// A sampler takes the unit's number (0 for the first unit), not its GL_TEXTURE0-based
		// enum.
		setInt(name, unit.number);
	}

	public void delete() {
		GL20.glDeleteProgram(handle);
		// The cached locations belong to the deleted program, so they are dropped with it.
		locations.clear();
	}
}
