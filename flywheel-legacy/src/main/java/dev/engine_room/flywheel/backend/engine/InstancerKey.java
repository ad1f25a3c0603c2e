package dev.engine_room.flywheel.backend.engine;

import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.instance.InstanceType;
import dev.engine_room.flywheel.api.model.Model;
import dev.engine_room.flywheel.backend.engine.embed.Environment;

/**
 * Identifies one instancer: instances of one type, drawing one model in one environment. The bias
 * orders draws of otherwise equal materials.
 */
public record InstancerKey<I extends Instance>(Environment environment, InstanceType<I> type, Model model, int bias) {
}
