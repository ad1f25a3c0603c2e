// Stand-in for ausm's compute program: a .csh run before a stage of a program array, with its work-group size or indirect buffer.
package com.luna.ausm.impl.pipeline.shader;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL42;
import org.lwjgl.opengl.GL43;

public final class ComputeProgram {
	private static final Pattern LOCAL_SIZE = Pattern.compile("local_size_([xyz])\\s*=\\s*(\\d+)");
	private static final Pattern WORK_GROUPS = Pattern.compile("const\\s+ivec3\\s+workGroups\\s*=\\s*ivec3\\s*\\(\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)\\s*\\)");
	private static final Pattern WORK_GROUPS_RENDER = Pattern.compile("const\\s+vec2\\s+workGroupsRender\\s*=\\s*vec2\\s*\\(\\s*([0-9.]+)\\s*,\\s*([0-9.]+)\\s*\\)");

	private final ShaderProgram program;
	private final int arrayIndex;
	private final int indirectBuffer;
	private final long indirectOffset;
	private final int[] localSize = {1, 1, 1};
	private final int[] fixedGroups;
	private final float[] renderScale;

	/** {@code indirectBuffer} is the storage-buffer binding of {@code indirect.<program>}, or -1. */
	public ComputeProgram(ShaderProgram program, int arrayIndex, int indirectBuffer, long indirectOffset) {
		this.program = program;
		this.arrayIndex = arrayIndex;
		this.indirectBuffer = indirectBuffer;
		this.indirectOffset = indirectOffset;
		String source = program.sources.getOrDefault(GL43.GL_COMPUTE_SHADER, "");
		Matcher local = LOCAL_SIZE.matcher(source);
		while (local.find()) {
			localSize[local.group(1).charAt(0) - 'x'] = Integer.parseInt(local.group(2));
		}
		Matcher groups = WORK_GROUPS.matcher(source);
		fixedGroups = groups.find() ? new int[]{Integer.parseInt(groups.group(1)), Integer.parseInt(groups.group(2)), Integer.parseInt(groups.group(3))} : null;
		Matcher render = WORK_GROUPS_RENDER.matcher(source);
		renderScale = render.find() ? new float[]{Float.parseFloat(render.group(1)), Float.parseFloat(render.group(2))} : new float[]{1, 1};
	}

	public ShaderProgram program() {
		return program;
	}

	public int arrayIndex() {
		return arrayIndex;
	}

	public boolean hasIndirectPointer() {
		return indirectBuffer >= 0;
	}

	public int indirectBuffer() {
		return indirectBuffer;
	}

	public long indirectOffset() {
		return indirectOffset;
	}

	/** {@code workGroups} when the source fixes them, else enough groups to cover the screen scaled by {@code workGroupsRender}. */
	public int[] workGroups(int width, int height) {
		if (fixedGroups != null) {
			return fixedGroups.clone();
		}
		int x = (int) Math.ceil(width * renderScale[0] / localSize[0]);
		int y = (int) Math.ceil(height * renderScale[1] / localSize[1]);
		return new int[]{Math.max(1, x), Math.max(1, y), 1};
	}

	/** Dispatches with the bound program: from the indirect buffer when it has one, else over {@link #workGroups}. */
	public void dispatch(int width, int height, int indirectHandle) {
		if (hasIndirectPointer()) {
			GL15.glBindBuffer(GL43.GL_DISPATCH_INDIRECT_BUFFER, indirectHandle);
			GL43.glDispatchComputeIndirect(indirectOffset);
			GL15.glBindBuffer(GL43.GL_DISPATCH_INDIRECT_BUFFER, 0);
		} else {
			int[] groups = workGroups(width, height);
			GL43.glDispatchCompute(groups[0], groups[1], groups[2]);
		}
		GL42.glMemoryBarrier(GL42.GL_ALL_BARRIER_BITS);
	}
}
