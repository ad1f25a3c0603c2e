// Stand-in for Iris's DynamicUniformHolder: where a program's uniforms are registered by name, each with the supplier of its value.
package net.irisshaders.iris.gl.uniform;

import java.util.function.*;

import org.joml.*;

public interface DynamicUniformHolder {
	DynamicUniformHolder uniform1i(UniformUpdateFrequency frequency, String name, IntSupplier value);

	DynamicUniformHolder uniform1b(UniformUpdateFrequency frequency, String name, BooleanSupplier value);

	DynamicUniformHolder uniform1f(UniformUpdateFrequency frequency, String name, DoubleSupplier value);

	DynamicUniformHolder uniform2f(UniformUpdateFrequency frequency, String name, Supplier<Vector2f> value);

	DynamicUniformHolder uniform3i(UniformUpdateFrequency frequency, String name, Supplier<Vector3i> value);

	DynamicUniformHolder uniform3f(UniformUpdateFrequency frequency, String name, Supplier<Vector3f> value);

	DynamicUniformHolder uniformMatrix(UniformUpdateFrequency frequency, String name, Supplier<? extends Matrix4fc> value);
}
