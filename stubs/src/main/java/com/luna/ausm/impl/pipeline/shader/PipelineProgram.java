// Stand-in for ausm's pipeline program slot: one render pass and the program the pack gives it, if any.
package com.luna.ausm.impl.pipeline.shader;

import com.luna.ausm.api.pipeline.fbo.Attachment;
import com.luna.ausm.api.pipeline.pack.ShaderProgramDirectives;
import com.luna.ausm.api.pipeline.shader.RenderPass;

import java.util.List;
import java.util.Map;

public final class PipelineProgram {
	private final RenderPass pass;
	private final ShaderProgram program;

	/** {@code program} is null when the pack has none for the pass. */
	public PipelineProgram(RenderPass pass, ShaderProgram program) {
		this.pass = pass;
		this.program = program;
	}

	public RenderPass pass() {
		return pass;
	}

	public ShaderProgram shaderProgram() {
		return program;
	}

	public boolean hasOwnProgram() {
		return program != null;
	}

	public ShaderProgramDirectives directives() {
		return program == null ? null : program.directives;
	}

	public List<Attachment> drawBuffers() {
		return program == null ? List.of(Attachment.COLORTEX0) : program.directives.drawBuffers;
	}

	/** The slot that draws for this pass: this one, or the nearest fallback with a program (this one if none has). */
	public PipelineProgram effective(Map<RenderPass, PipelineProgram> programs) {
		for (PipelineProgram slot = this; slot != null; slot = slot.pass.fallback() == null ? null : programs.get(slot.pass.fallback())) {
			if (slot.hasOwnProgram()) {
				return slot;
			}
		}
		return this;
	}

	public List<Attachment> effectiveDrawBuffers(Map<RenderPass, PipelineProgram> programs) {
		return effective(programs).drawBuffers();
	}
}
