package dev.engine_room.flywheel.backend.engine;

import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.instance.InstanceType;
import dev.engine_room.flywheel.backend.engine.embed.Environment;

/**
 * Draws that share an instance type and an environment, and so one program layout and one set of
 * per-draw environment state.
 */
public record GroupKey<I extends Instance>(InstanceType<I> instanceType, Environment environment) {
}
