#version 120
uniform sampler2D gcolor;
varying vec2 uv;

void main() {
    gl_FragColor = texture2D(gcolor, uv);
}
