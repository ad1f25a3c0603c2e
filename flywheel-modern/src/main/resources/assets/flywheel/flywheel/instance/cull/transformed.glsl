void flw_transformBoundingSphere(in FlwInstance instance, inout vec3 center, inout float radius) {
	mat4 pose = mat4(instance.Pose0, instance.Pose1, instance.Pose2, instance.Pose3);
	center = (pose * vec4(center, 1.0)).xyz;
	radius *= max(length(pose[0].xyz), max(length(pose[1].xyz), length(pose[2].xyz)));
}
