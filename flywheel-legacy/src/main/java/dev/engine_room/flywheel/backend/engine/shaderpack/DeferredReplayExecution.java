/*
 * Tracks which renderer, pass, layer and far flag the current replay targets, so that static hooks
 * can redirect program binds and dispatches to it. Creating an instance makes it current, and
 * close puts back the execution it displaced. The field is a plain static, so nesting works only
 * on one thread and only when executions close in reverse order. Each hook returns false when no
 * execution is open.
 */
package dev.engine_room.flywheel.backend.engine.shaderpack;

final class DeferredReplayExecution implements AutoCloseable {
    private static DeferredReplayExecution current;

    final DeferredOitRenderer renderer;
    final DeferredReplayPass pass;
    final int layer;
    final boolean far;
    private final DeferredReplayExecution previous = current;

    DeferredReplayExecution(DeferredOitRenderer renderer, DeferredReplayPass pass, int layer, boolean far) {
        this.renderer = renderer;
        this.pass = pass;
        this.layer = layer;
        this.far = far;
        current = this;
    }

    static boolean graphics(int program) {
        var execution = current;
        if(execution == null) {
            return false;
        }
        // The program is bound for both near and far layers. A near layer then returns false
        // without drawing.
        execution.renderer.bindGraphics(execution.pass, program, execution.layer);
        if(!execution.far) {
            // Only far layers are drawn here.
            return false;
        }
        execution.renderer.draw(execution.pass, execution.layer);
        return true;
    }

    static boolean active() {
        return current != null;
    }

    static boolean compute(int program, int x, int y, int z) {
        var execution = current;
        // The result is the renderer's own dispatch result, which is false when no execution is
        // open.
        return execution != null && execution.renderer.dispatch(execution.pass, program, execution.layer, execution.far, x, y, z);
    }

    static boolean computeIndirect(int program, int buffer, long offset) {
        var execution = current;
        // This is the same as compute, but the group counts come from the given buffer at the
        // given byte offset.
        return execution != null && execution.renderer.dispatchIndirect(execution.pass, program, execution.layer, execution.far, buffer, offset);
    }

    @Override
    public void close() {
        current = previous;
    }
}
