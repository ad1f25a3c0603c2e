package dev.engine_room.flywheel.backend.engine.embed;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Instances placed by a transform of their own (pose and its normal matrix), kept in a slot of
 * the {@link EnvironmentStorage}.
 */
public final class EmbeddedEnvironment implements Environment {
	private final Matrix4f pose = new Matrix4f();
	private final Matrix3f normal = new Matrix3f();
	/**
	 * 0 means untracked. EnvironmentStorage.track assigns the slot.
	 */
	int matrixIndex;

	public void transform(Matrix4f pose) {
		this.pose.set(pose);
		// The normal matrix is the inverse transpose of the pose, so normals stay perpendicular
		// under non-uniform scale.
		this.normal.set(pose).invert().transpose();
	}

	public Matrix4f pose() {
		return pose;
	}

	public Matrix3f normal() {
		return normal;
	}

	@Override
	public int matrixIndex() {
		return matrixIndex;
	}
}
