#version 120
// Test water: each render chunk's pane (16x16 blocks, chunk offset in the model-view translation)
// covers the same screen area, the chunk further along x nearer, so the panes of two chunks put
// two translucent layers on every covered pixel. The panes face the camera (counter-clockwise).
varying vec4 color;
void main() {
	float chunk = gl_ModelViewMatrix[3].x;
	gl_Position = vec4(gl_Vertex.x / 10.0 - 0.8, 0.8 - gl_Vertex.z / 10.0, -0.7 - clamp((chunk + 8.0) / 80.0, 0.0, 0.2), 1.0);
	color = gl_Color;
}
