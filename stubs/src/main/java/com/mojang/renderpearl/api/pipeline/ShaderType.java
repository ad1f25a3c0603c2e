// Stand-in for renderpearl's ShaderType: the programmable stages a render pipeline names shaders for.
package com.mojang.renderpearl.api.pipeline;

import net.minecraft.resources.FileToIdConverter;

public enum ShaderType {
	VERTEX(".vsh"),
	FRAGMENT(".fsh");

	private final FileToIdConverter idConverter;

	ShaderType(String extension) {
		idConverter = new FileToIdConverter("shaders", extension);
	}

	/** Where the stage's source of a shader id lies: shaders/path.vsh or .fsh. */
	public FileToIdConverter idConverter() {
		return idConverter;
	}
}
