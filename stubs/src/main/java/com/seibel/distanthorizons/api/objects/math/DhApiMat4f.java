// Stand-in for Distant Horizons' DhApiMat4f: a 4x4 float matrix handed to API users, row by row.
package com.seibel.distanthorizons.api.objects.math;

import org.joml.Matrix4fc;

public final class DhApiMat4f {
	/** Row-major. */
	private final float[] values = new float[16];

	public DhApiMat4f(Matrix4fc matrix) {
		// JOML stores columns; its transpose's column-major order is this one's row-major order.
		matrix.transpose(new org.joml.Matrix4f()).get(values);
	}

	/** Copies the 16 values, row by row, into the array. */
	public void putValuesInArray(float[] array) {
		System.arraycopy(values, 0, array, 0, 16);
	}
}
