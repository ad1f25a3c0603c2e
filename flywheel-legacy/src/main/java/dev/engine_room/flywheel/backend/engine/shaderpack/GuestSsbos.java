/*
 * Moves a shader pack's own storage-buffer bindings up by OFFSET slots and binds the host's
 * buffers at the moved slots. configure rewrites a linked program's block bindings, bind attaches
 * the buffers, and restore hands cleanup back to the host.
 */
package dev.engine_room.flywheel.backend.engine.shaderpack;

import dev.engine_room.flywheel.backend.gl.shader.GlProgram;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL43;
import org.lwjgl.system.MemoryStack;

final class GuestSsbos {
	// Pack storage bindings are moved up by this many slots.
	private static final int OFFSET = 8;
	/**
	 * Queried in the static initializer, so the class must first load while a GL context is
	 * current.
	 */
	private static final int LIMIT = GL11.glGetInteger(GL43.GL_MAX_SHADER_STORAGE_BUFFER_BINDINGS);
	private final GuestHost host;

	GuestSsbos(GuestHost host) {
		this.host = host;
	}

	/**
	 * Each binding must stay below the limit after the shift: with a limit of 16, binding 7 maps
	 * to 15 and passes, while binding 8 maps to 16 and fails.
	 */
	static boolean supported() {
		for (Integer index : GuestHost.current().storageBindings()) {
			if (index + OFFSET >= LIMIT) {
				return false;
			}
		}
		return true;
	}

	private static List<Block> layout(int program) {
		var result = new ArrayList<Block>();
		int count = GL43.glGetProgramInterfacei(program, GL43.GL_SHADER_STORAGE_BLOCK, GL43.GL_ACTIVE_RESOURCES);
		try (var stack = MemoryStack.stackPush()) {
			var value = stack.mallocInt(1);
			for (int index = 0; index < count; index++) {
				var name = GL43.glGetProgramResourceName(program, GL43.GL_SHADER_STORAGE_BLOCK, index);
				// Blocks whose names start with _Flw keep their bindings and are not relocated.
				if (name.startsWith("_Flw")) {
					continue;
				}
				GL43.glGetProgramResourceiv(program, GL43.GL_SHADER_STORAGE_BLOCK, index,
						stack.ints(GL43.GL_BUFFER_BINDING), null, value);
				int binding = value.get(0);
				if (binding + OFFSET >= LIMIT) {
					throw new UnsupportedOperationException("Shader-pack SSBO binding exceeds the indirect guest budget: " + binding);
				}
				result.add(new Block(name, binding));
			}
		}
		return result;
	}

	void configure(GlProgram program) {
		// With no host storage bindings, the program's bindings are left as linked.
		if (!host.storageBindings().iterator().hasNext()) {
			return;
		}
		for (var block : layout(program.handle())) {
			int index = GL43.glGetProgramResourceIndex(program.handle(), GL43.GL_SHADER_STORAGE_BLOCK, block.name);
			if (index >= 0) {
				GL43.glShaderStorageBlockBinding(program.handle(), index, block.binding + OFFSET);
			}
		}
	}

	void bind() {
		for (Integer index : host.storageBindings()) {
			GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, index + OFFSET, host.storageHandle(index));
		}
	}

	void restore() {
		host.restoreStorage();
	}

	private record Block(String name, int binding) {
	}
}
