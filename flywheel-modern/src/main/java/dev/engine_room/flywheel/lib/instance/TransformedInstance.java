package dev.engine_room.flywheel.lib.instance;

import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.instance.InstanceHandle;
import dev.engine_room.flywheel.api.instance.InstanceType;

import org.joml.Matrix4f;

/**
 * An instance placed by a world-space pose, tinted by a colour (RGBA bytes, red lowest) and lit by
 * a packed light (block in the low, sky in the high 16 bits, as the lightmap's 0-240).
 */
public final class TransformedInstance implements Instance {
	public final Matrix4f pose = new Matrix4f();
	/**
	 * Opaque white, so an instance whose colour is never set draws untinted.
	 */
	public int color = 0xFFFFFFFF;
	/**
	 * Block and sky both 240, so an instance whose light is never set draws fully lit.
	 */
	public int light = 0x00F000F0;
	private final InstanceHandle handle;

	public TransformedInstance(InstanceHandle handle) {
		this.handle = handle;
	}

	@Override
	public InstanceType<?> type() {
		return InstanceTypes.TRANSFORMED;
	}

	@Override
	public InstanceHandle handle() {
		return handle;
	}
}
