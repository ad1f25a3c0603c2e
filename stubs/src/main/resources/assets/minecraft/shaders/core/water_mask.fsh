#version 450
// Depth only: where a boat hull keeps the water out.

void main() {
}
