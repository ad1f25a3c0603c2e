#version 450
// Opaque instances: texture times colour times lightmap; with _FLW_CUTOUT, texels under a tenth
// alpha are discarded (cutout materials and the breaking overlay).
uniform sampler2D Sampler0;
uniform sampler2D Sampler2;

layout(location = 0) in vec4 vertexColor;
layout(location = 1) in vec2 texCoord0;
layout(location = 2) in vec2 lightCoord;

layout(location = 0) out vec4 fragColor;

void main() {
	vec4 color = texture(Sampler0, texCoord0) * vertexColor;
#ifdef _FLW_CUTOUT
	if (color.a < 0.1) {
		discard;
	}
#endif
	fragColor = vec4(color.rgb * texture(Sampler2, lightCoord).rgb, 1.0);
}
