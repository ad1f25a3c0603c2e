/*
 * Exposes the contract patch plan stored on a ShaderProperties object, read and replaced through
 * two accessors.
 */
package dev.engine_room.flywheel.backend.engine.shaderpack;

import com.luna.ausm.impl.pipeline.pack.ShaderProperties;

public interface AusmContractShaderProperties {
    /**
     * The cast succeeds only when the given ShaderProperties object also implements this
     * interface; otherwise it throws ClassCastException.
     */
    static AusmContractShaderProperties of(ShaderProperties properties) {
        return (AusmContractShaderProperties) properties;
    }

    ContractPatches.Plan flywheel$patches();

    void flywheel$patches(ContractPatches.Plan plan);
}
