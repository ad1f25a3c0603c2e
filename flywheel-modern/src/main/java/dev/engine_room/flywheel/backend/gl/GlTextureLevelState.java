package dev.engine_room.flywheel.backend.gl;

/**
 * The base and max mip levels last set on a GL texture, so redundant level changes can be skipped.
 */
public interface GlTextureLevelState {
	/**
	 * These are mip level indices as last applied; this type only stores them and issues no GL
	 * calls.
	 */
	int flywheel$lastBase();

	void flywheel$lastBase(int value);

	int flywheel$lastMax();

	void flywheel$lastMax(int value);
}
