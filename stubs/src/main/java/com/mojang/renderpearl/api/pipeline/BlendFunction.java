// Stand-in for renderpearl's BlendFunction: the blend equations of the colour and the alpha channel.
package com.mojang.renderpearl.api.pipeline;

public record BlendFunction(Equation color, Equation alpha) {
	public static final BlendFunction ADDITIVE = new BlendFunction(BlendFactor.ONE, BlendFactor.ONE, BlendOp.ADD, BlendFactor.ONE, BlendFactor.ONE, BlendOp.ADD);
	public static final BlendFunction MAX = new BlendFunction(BlendFactor.ONE, BlendFactor.ONE, BlendOp.MAX, BlendFactor.ONE, BlendFactor.ONE, BlendOp.MAX);

	public BlendFunction(BlendFactor sourceColor, BlendFactor destColor, BlendOp colorOp, BlendFactor sourceAlpha, BlendFactor destAlpha, BlendOp alphaOp) {
		this(new Equation(sourceColor, destColor, colorOp), new Equation(sourceAlpha, destAlpha, alphaOp));
	}

	/** source * sourceFactor op destination * destFactor. */
	public record Equation(BlendFactor sourceFactor, BlendFactor destFactor, BlendOp op) {
	}
}
