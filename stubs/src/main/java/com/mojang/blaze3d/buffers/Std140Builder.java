// Stand-in for blaze3d's Std140Builder: writes uniform block members into a buffer by std140's alignment rules.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.joml.Matrix4fc;

public class Std140Builder {
	private final ByteBuffer buffer;
	private final int start;

	private Std140Builder(ByteBuffer buffer) {
		this.buffer = buffer.order(ByteOrder.nativeOrder());
		this.start = buffer.position();
	}

	public static Std140Builder intoBuffer(ByteBuffer buffer) {
		return new Std140Builder(buffer);
	}

	private void align(int alignment) {
		int offset = buffer.position() - start;
		buffer.position(start + (offset + alignment - 1) / alignment * alignment);
	}

	public Std140Builder putMat4f(Matrix4fc matrix) {
		align(16);
		matrix.get(buffer.position(), buffer);
		buffer.position(buffer.position() + 64);
		return this;
	}

	public Std140Builder putFloat(float value) {
		align(4);
		buffer.putFloat(value);
		return this;
	}

	public Std140Builder putInt(int value) {
		align(4);
		buffer.putInt(value);
		return this;
	}
}
