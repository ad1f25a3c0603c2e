// Stand-in for Iris's PatchShaderType: the stages a pack program may have, with the extension of their source file.
package net.irisshaders.iris.pipeline.transform;

public enum PatchShaderType {
	VERTEX(".vsh"),
	FRAGMENT(".fsh"),
	COMPUTE(".csh"),
	GEOMETRY(".gsh"),
	TESS_CONTROL(".tcs"),
	TESS_EVAL(".tes");

	public final String extension;

	PatchShaderType(String extension) {
		this.extension = extension;
	}
}
