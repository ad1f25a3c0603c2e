/*
 * A read-only view of the replay's render targets: sizes, two depth handles and indexed targets
 * with main and alternate handles. Custom images and frame identity are optional and throw by
 * default.
 */
package dev.engine_room.flywheel.backend.engine.shaderpack;

interface DeferredReplayTargets {
    int width();
    int height();
    int depth();
    int opaqueDepth();
    Target get(int index);

    default int image(String name) {
        throw new UnsupportedOperationException("Custom replay images are unavailable");
    }

    default int frame() {
        throw new UnsupportedOperationException("Replay frame identity is unavailable");
    }

    interface Target {
        int main();
        int alt();
        int format();
    }
}
