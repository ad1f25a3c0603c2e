package dev.engine_room.flywheel.api.instance;

/**
 * Makes instances of one type drawing one model.
 */
public interface Instancer<I extends Instance> {
	/**
	 * Each call returns a new instance of this instancer's type and model.
	 */
	I createInstance();
}
