package dev.engine_room.flywheel.backend.engine;

/**
 * The translucent draws of block-entity renderers in a frame, handed to an engine's OIT replay.
 * The game's feature replay already draws them in every OIT stage, so nothing is captured here.
 */
public final class BerTranslucentCapture {
}
