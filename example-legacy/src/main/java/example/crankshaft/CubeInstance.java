/*
 * Holds one cube's position and packed colour, which CubeInstanceType writes into instance memory.
 * The setters only record values; setChanged passes the change on to the handle.
 */
package example.crankshaft;

import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.instance.InstanceHandle;
import dev.engine_room.flywheel.api.instance.InstanceType;

/** A cube placed at a position relative to the render origin, tinted with a colour (ABGR). */
public final class CubeInstance implements Instance {
	private final InstanceHandle handle;
	public float x;
	public float y;
	public float z;
	/**
	 * Every bit set is opaque white in any byte order, so an uncoloured instance draws white.
	 */
	public int color = 0xFFFFFFFF;

	CubeInstance(InstanceHandle handle) {
		this.handle = handle;
	}

	public CubeInstance position(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
		return this;
	}

	public CubeInstance color(int abgr) {
		color = abgr;
		return this;
	}

	/**
	 * Call this after changing position or colour.
	 */
	public void setChanged() {
		handle.setChanged();
	}

	@Override
	public InstanceType<?> type() {
		return CubeInstanceType.INSTANCE;
	}

	@Override
	public InstanceHandle handle() {
		return handle;
	}
}
