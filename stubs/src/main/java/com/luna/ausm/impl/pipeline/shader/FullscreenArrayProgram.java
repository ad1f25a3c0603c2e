// Stand-in for ausm's extra fullscreen program: a stage of an array past its fixed passes (e.g. composite16).
package com.luna.ausm.impl.pipeline.shader;

import com.luna.ausm.api.pipeline.fbo.Attachment;
import com.luna.ausm.api.pipeline.pack.ShaderProgramDirectives;

import java.util.List;

public record FullscreenArrayProgram(String name, int index, ShaderProgram shaderProgram) {
	public boolean hasProgram() {
		return shaderProgram != null;
	}

	public ShaderProgramDirectives directives() {
		return shaderProgram == null ? null : shaderProgram.directives;
	}

	public List<Attachment> drawBuffers() {
		return shaderProgram == null ? List.of(Attachment.COLORTEX0) : shaderProgram.directives.drawBuffers;
	}
}
