package dev.engine_room.flywheel.backend.engine;

import dev.engine_room.flywheel.api.instance.InstanceType;
import dev.engine_room.flywheel.backend.engine.embed.Environment;

/**
 * Draws sharing an instance type and environment, which share their shader setup.
 */
public record GroupKey(InstanceType<?> instanceType, Environment environment) {
}
