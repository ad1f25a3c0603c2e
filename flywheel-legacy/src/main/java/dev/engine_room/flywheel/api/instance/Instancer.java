package dev.engine_room.flywheel.api.instance;

/**
 * Makes the instances of one instance type and model in one visualization context.
 */
public interface Instancer<I extends Instance> {
	/**
	 * Creates a new instance; its data is uploaded on the next frame.
	 */
	I createInstance();
}
