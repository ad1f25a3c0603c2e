// Stand-in for renderpearl's ShaderCompileException: a shader that did not compile to SPIR-V or could not be reflected, with the compiler's message.
package com.mojang.renderpearl.util;

public class ShaderCompileException extends Exception {
	public ShaderCompileException(String message) {
		super(message);
	}
}
