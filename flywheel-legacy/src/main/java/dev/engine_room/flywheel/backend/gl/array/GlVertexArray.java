package dev.engine_room.flywheel.backend.gl.array;

import java.util.List;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL43;
import org.lwjgl.opengl.GL45;

import dev.engine_room.flywheel.backend.gl.GlCompat;
import dev.engine_room.flywheel.backend.gl.GlStateTracker;

/**
 * A vertex array object. With direct state access it is edited by name; otherwise it is bound for
 * the edit and the previous vertex array is bound again afterwards.
 */
public class GlVertexArray {
	private final int handle;

	private GlVertexArray(int handle) {
		this.handle = handle;
	}

	public static GlVertexArray create() {
		// Created (not just named) so DSA calls can use it before its first bind.
		return new GlVertexArray(GlCompat.SUPPORTS_DSA ? GL45.glCreateVertexArrays() : GL30.glGenVertexArrays());
	}

	public int handle() {
		return handle;
	}

	public void bindForDraw() {
		GlStateTracker.bindVao(handle);
	}

	/** Attaches {@code buffer} at a binding index, starting at {@code offset}, {@code stride} bytes per vertex. */
	public void bindVertexBuffer(int bindingIndex, int buffer, long offset, int stride) {
		if (GlCompat.SUPPORTS_DSA) {
			GL45.glVertexArrayVertexBuffer(handle, bindingIndex, buffer, offset, stride);
			return;
		}
		// Without DSA the edit applies to the bound vertex array, so this one is bound for the
		// call and the previous one is bound again.
		int previous = bindForEdit();
		// glBindVertexBuffer and the attribute format calls need GL 4.3 or
		// ARB_vertex_attrib_binding even on this path.
		GL43.glBindVertexBuffer(bindingIndex, buffer, offset, stride);
		GlStateTracker.bindVao(previous);
	}

	public void setElementBuffer(int buffer) {
		if (GlCompat.SUPPORTS_DSA) {
			GL45.glVertexArrayElementBuffer(handle, buffer);
			return;
		}
		int previous = bindForEdit();
		// Binding the element buffer while this vertex array is bound stores it in the array, not
		// in global state.
		GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, buffer);
		GlStateTracker.bindVao(previous);
	}

	/**
	 * Lays the attributes out one after another in the vertices of {@code bindingIndex}, as
	 * attribute indices {@code startIndex} onwards, and enables them.
	 */
	public void bindAttributes(int bindingIndex, int startIndex, List<VertexAttribute> attributes) {
		// -1 marks the DSA path, where no vertex array was rebound; real vertex array names are
		// never negative.
		int previous = GlCompat.SUPPORTS_DSA ? -1 : bindForEdit();
		int offset = 0;
		int index = startIndex;
		for (var attribute : attributes) {
			attribute.setFormat(handle, index, offset);
			if (GlCompat.SUPPORTS_DSA) {
				GL45.glVertexArrayAttribBinding(handle, index, bindingIndex);
				GL45.glEnableVertexArrayAttrib(handle, index);
			} else {
				GL43.glVertexAttribBinding(index, bindingIndex);
				GL20.glEnableVertexAttribArray(index);
			}
			// Attributes are packed with no padding. Float(FLOAT, 3) then Int(BYTE, 4) sit at
			// offsets 0 and 12, so the binding's stride must be at least 16.
			offset += attribute.byteWidth();
			index++;
		}
		if (previous >= 0) {
			GlStateTracker.bindVao(previous);
		}
	}

	public void delete() {
		GL30.glDeleteVertexArrays(handle);
	}

	private int bindForEdit() {
		// Reads the live binding, because vertex array binds are not cached anywhere.
		int previous = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
		GlStateTracker.bindVao(handle);
		return previous;
	}
}
