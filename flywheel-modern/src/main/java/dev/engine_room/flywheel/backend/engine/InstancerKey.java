package dev.engine_room.flywheel.backend.engine;

import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.instance.InstanceType;
import dev.engine_room.flywheel.api.model.Model;
import dev.engine_room.flywheel.backend.engine.embed.Environment;

/**
 * The identity of an instancer: its environment, instance type, model and draw-order bias.
 */
public record InstancerKey<I extends Instance>(Environment environment, InstanceType<I> type, Model model, int bias) {
}
