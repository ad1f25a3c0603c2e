// Stand-in for blaze3d's Std140SizeCalculator: adds up the size of a uniform block laid out by std140's alignment rules.
package com.mojang.blaze3d.buffers;

public class Std140SizeCalculator {
	private int size;

	private Std140SizeCalculator align(int alignment, int bytes) {
		size = (size + alignment - 1) / alignment * alignment + bytes;
		return this;
	}

	public Std140SizeCalculator putMat4f() {
		return align(16, 64);
	}

	public Std140SizeCalculator putFloat() {
		return align(4, 4);
	}

	public Std140SizeCalculator putInt() {
		return align(4, 4);
	}

	public int get() {
		return size;
	}
}
