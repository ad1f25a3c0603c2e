package dev.engine_room.flywheel.backend.engine.shaderpack;

/**
 * Normal and tangent math for the extra vertex data of guest meshes. Packed vectors hold signed
 * normalized bytes, x in the lowest byte, then y, z and w.
 */
final class GuestVertexMath {
	private GuestVertexMath() {
	}

	/**
	 * Writes the unit normal of a quad, the cross product of its two diagonals, into
	 * {@code out[0..2]}. A degenerate quad gets the up vector.
	 */
	static void computeFaceNormal(float[] out, float x0, float y0, float z0, float x1, float y1, float z1, float x2, float y2, float z2, float x3, float y3, float z3) {
		// The cross product of the diagonals is perpendicular to a planar quad of any shape. With
		// the vertices counter-clockwise, it points by the right-hand rule.
		float ax = x2 - x0;
		float ay = y2 - y0;
		float az = z2 - z0;
		float bx = x3 - x1;
		float by = y3 - y1;
		float bz = z3 - z1;
		float nx = ay * bz - az * by;
		float ny = az * bx - ax * bz;
		float nz = ax * by - ay * bx;
		float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
		// A near-zero length covers coincident or collinear vertices. The fixed up vector avoids
		// dividing by zero.
		if (length < 1.0E-12F) {
			out[0] = 0.F;
			out[1] = 1.F;
			out[2] = 0.F;
			return;
		}
		out[0] = nx / length;
		out[1] = ny / length;
		out[2] = nz / length;
	}

	/**
	 * The tangent of the triangle's texture mapping, made orthogonal to the given (smooth) normal,
	 * packed with its handedness in w (+1 or -1). A triangle without usable UVs gets any unit
	 * vector perpendicular to the normal.
	 */
	static int computeSmoothTangent(float nx, float ny, float nz, float x0, float y0, float z0, float u0, float v0, float x1, float y1, float z1, float u1, float v1, float x2, float y2, float z2, float u2, float v2) {
		float e1x = x1 - x0;
		float e1y = y1 - y0;
		float e1z = z1 - z0;
		float e2x = x2 - x0;
		float e2y = y2 - y0;
		float e2z = z2 - z0;
		float du1 = u1 - u0;
		float dv1 = v1 - v0;
		float du2 = u2 - u0;
		float dv2 = v2 - v0;
		// The determinant is zero when the UV deltas are parallel or zero, as on a quad with one
		// UV for all corners. Tangent and bitangent then start at zero and the fallback below
		// picks a tangent.
		float determinant = du1 * dv2 - du2 * dv1;
		float tx;
		float ty;
		float tz;
		float bx;
		float by;
		float bz;
		if (Math.abs(determinant) > 1.0E-12F) {
			float f = 1.F / determinant;
			tx = f * (dv2 * e1x - dv1 * e2x);
			ty = f * (dv2 * e1y - dv1 * e2y);
			tz = f * (dv2 * e1z - dv1 * e2z);
			bx = f * (du1 * e2x - du2 * e1x);
			by = f * (du1 * e2y - du2 * e1y);
			bz = f * (du1 * e2z - du2 * e1z);
		} else {
			tx = ty = tz = 0.F;
			bx = by = bz = 0.F;
		}
		// Gram-Schmidt against the normal.
		float dot = nx * tx + ny * ty + nz * tz;
		tx -= nx * dot;
		ty -= ny * dot;
		tz -= nz * dot;
		float length = (float) Math.sqrt(tx * tx + ty * ty + tz * tz);
		if (length < 1.0E-12F) {
			// Any perpendicular: cross the normal with the axis it is least aligned with.
			if (Math.abs(nx) < 0.9F) {
				tx = 0.F;
				ty = nz;
				tz = -ny;
			} else {
				tx = -nz;
				ty = 0.F;
				tz = nx;
			}
			length = (float) Math.sqrt(tx * tx + ty * ty + tz * tz);
			// Only a near-zero normal gets here, since for a unit normal either cross has length
			// above 0.4. The tangent is then +X.
			if (length < 1.0E-12F) {
				tx = 1.F;
				ty = tz = 0.F;
				length = 1.F;
			}
		}
		tx /= length;
		ty /= length;
		tz /= length;
		// Handedness: whether normal x tangent points along the bitangent.
		float cx = ny * tz - nz * ty;
		float cy = nz * tx - nx * tz;
		float cz = nx * ty - ny * tx;
		// With a zero bitangent the dot product is zero, so w falls back to +1.
		float w = cx * bx + cy * by + cz * bz < 0.F ? -1.F : 1.F;
		return pack(tx, ty, tz, w);
	}

	/** Packs a normal into x, y and z bytes with a zero w byte. */
	static int packNormal(float x, float y, float z) {
		return pack(x, y, z, 0.F);
	}

	private static int pack(float x, float y, float z, float w) {
		// Each component is masked to one byte, so a negative one cannot spill into the bytes
		// above it.
		return component(x) | component(y) << 8 | component(z) << 16 | component(w) << 24;
	}

	private static int component(float value) {
		// The value is clamped to [-1, 1] and scaled by 127: -1 packs as 0x81, and 0.5 as
		// round(63.5) = 64.
		return Math.round(Math.max(-1.F, Math.min(1.F, value)) * 127.F) & 0xFF;
	}
}
