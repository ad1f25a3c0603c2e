// Stand-in for ausm's storage-buffer set: the pack's `bufferObject.<binding>=<size>` (or `<bytes per pixel> true <scaleX> <scaleY>`) SSBOs, zero-filled, bound at their bindings.
package com.luna.ausm.impl.pipeline.resource;

import it.unimi.dsi.fastutil.ints.Int2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.Properties;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL43;
import org.lwjgl.opengl.GL44;
import org.lwjgl.opengl.GL45;

public final class ShaderStorageBufferSet {
	/** Binding index to GL buffer; the handle bound at a binding may be swapped by writing here. */
	public final Int2IntLinkedOpenHashMap glBuffers = new Int2IntLinkedOpenHashMap();
	private final IntArrayList owned = new IntArrayList();

	public ShaderStorageBufferSet(Properties properties) {
		for (String key : properties.stringPropertyNames()) {
			if (!key.startsWith("bufferObject.")) {
				continue;
			}
			int binding = Integer.parseInt(key.substring("bufferObject.".length()).trim());
			String[] value = properties.getProperty(key).trim().split("\\s+");
			long size = Long.parseLong(value[0]);
			// "<bytes> true <scaleX> <scaleY>": bytes per pixel of the screen (the viewport) at that scale.
			if (value.length == 4 && Boolean.parseBoolean(value[1])) {
				int[] viewport = new int[4];
				GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
				size *= (long) Math.ceil(viewport[2] * Double.parseDouble(value[2])) * (long) Math.ceil(viewport[3] * Double.parseDouble(value[3]));
			}
			int buffer = GL45.glCreateBuffers();
			GL45.glNamedBufferStorage(buffer, size, GL44.GL_DYNAMIC_STORAGE_BIT);
			GL45.glClearNamedBufferData(buffer, GL30.GL_R8UI, GL30.GL_RED_INTEGER, GL15.GL_UNSIGNED_BYTE, new int[]{0});
			glBuffers.put(binding, buffer);
			owned.add(buffer);
		}
	}

	public Iterable<Integer> bindingIndices() {
		return glBuffers.keySet();
	}

	/** 0 when nothing is at the binding. */
	public int glBufferId(int binding) {
		return glBuffers.get(binding);
	}

	public void bind() {
		for (Int2IntLinkedOpenHashMap.Entry entry : glBuffers.int2IntEntrySet()) {
			GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, entry.getIntKey(), entry.getIntValue());
		}
	}

	public void close() {
		for (int buffer : owned) {
			GL15.glDeleteBuffers(buffer);
		}
		owned.clear();
		glBuffers.clear();
	}
}
