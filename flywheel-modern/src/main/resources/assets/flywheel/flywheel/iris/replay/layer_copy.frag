// Keeps the layer's colour 5 and the weather colour 4 before the layer is materialised.
uniform sampler2D color;
uniform sampler2D weather;
layout(location = 0) out vec4 savedColor;
layout(location = 1) out vec4 weatherColor;

void main() {
	ivec2 pixel = ivec2(gl_FragCoord.xy);
	savedColor = texelFetch(color, pixel, 0);
	weatherColor = texelFetch(weather, pixel, 0);
}
