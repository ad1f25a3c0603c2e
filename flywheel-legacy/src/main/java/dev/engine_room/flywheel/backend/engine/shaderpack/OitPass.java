/*
 * Three pass kinds: depth range, coefficients and evaluate.
 */
package dev.engine_room.flywheel.backend.engine.shaderpack;

public enum OitPass {
    DEPTH_RANGE,
    COEFFICIENTS,
    EVALUATE
}
