// Stand-in for OptiFine 1.12.2's Program: one shader program of a pack, its GL id and the settings its sources declare.
package net.optifine.shaders;

import java.nio.IntBuffer;

import net.optifine.render.GlBlendState;

public class Program {
	private final int index;
	private final String name;
	private final ProgramStage programStage;
	private final Program programBackup;
	private int id;
	/** Draw buffer targets, e.g. "0237", from a DRAWBUFFERS comment; null for the default. */
	String drawBufSettings;
	private IntBuffer drawBuffers;
	private int compositeMipmapSetting;
	private int countInstances = 1;
	private boolean[] toggleColorTextures = new boolean[8];
	private RenderScale renderScale;
	private GlBlendState blendState;

	/** A null backup makes the program its own backup, ending the chain. */
	public Program(int index, String name, ProgramStage programStage, Program programBackup) {
		this.index = index;
		this.name = name;
		this.programStage = programStage;
		this.programBackup = programBackup == null ? this : programBackup;
	}

	/** Clears everything the last load set, keeping name, stage and backup. */
	void reset() {
		id = 0;
		drawBufSettings = null;
		drawBuffers = null;
		compositeMipmapSetting = 0;
		countInstances = 1;
		toggleColorTextures = new boolean[8];
		renderScale = null;
		blendState = null;
	}

	/** Copies the GL id and settings of another program; name, stage and backup stay. */
	public void copyFrom(Program program) {
		id = program.id;
		drawBufSettings = program.drawBufSettings;
		drawBuffers = program.drawBuffers;
		compositeMipmapSetting = program.compositeMipmapSetting;
		countInstances = program.countInstances;
		toggleColorTextures = program.toggleColorTextures.clone();
		renderScale = program.renderScale;
		blendState = program.blendState;
	}

	public String getName() {
		return name;
	}

	public ProgramStage getProgramStage() {
		return programStage;
	}

	public Program getProgramBackup() {
		return programBackup;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public IntBuffer getDrawBuffers() {
		return drawBuffers;
	}

	void setDrawBuffers(IntBuffer drawBuffers) {
		this.drawBuffers = drawBuffers;
	}

	public int getCompositeMipmapSetting() {
		return compositeMipmapSetting;
	}

	void setCompositeMipmapSetting(int compositeMipmapSetting) {
		this.compositeMipmapSetting = compositeMipmapSetting;
	}

	public int getCountInstances() {
		return countInstances;
	}

	void setCountInstances(int countInstances) {
		this.countInstances = countInstances;
	}

	public boolean[] getToggleColorTextures() {
		return toggleColorTextures;
	}

	public RenderScale getRenderScale() {
		return renderScale;
	}

	void setRenderScale(RenderScale renderScale) {
		this.renderScale = renderScale;
	}

	public GlBlendState getBlendState() {
		return blendState;
	}

	void setBlendState(GlBlendState blendState) {
		this.blendState = blendState;
	}

	@Override
	public String toString() {
		return "Program " + name + " (" + id + ")";
	}
}
