// Statement template of the per-pixel layer sort, spliced into a function by DeferredSortShader.
// Nodes are two uvec4 (flw_node*2u and flw_node*2u+1u); the density store keeps each node's
// transparent density in the second word's w. _FLW_SORT_PIXEL is the pixel index expression,
// _FLW_VISIBILITY_BODY statements that may set flw_visible, _FLW_SORT_COUNTS_LAYERS whether the
// layer count is published, _FLW_SORT_LAYER_BIAS the first counted layer.
uint flw_pixel = _FLW_SORT_PIXEL;
uint flw_slots[64];
float flw_depths[64];
uint flw_length = 0u;
uint flw_node = flw_heads[flw_pixel];
while (flw_node != 0xffffffffu && flw_length < 64u) {
	flw_slots[flw_length] = flw_node;
	flw_depths[flw_length] = uintBitsToFloat(flw_nodes[flw_node*2u+0u].y);
	flw_length++;
	flw_node = flw_nodes[flw_node*2u+0u].x;
}
for (uint i = 1u; i < flw_length; i++) {
	uint s = flw_slots[i];
	float d = flw_depths[i];
	uint j = i;
	while (j > 0u && flw_depths[j - 1u] > d) {
		flw_slots[j] = flw_slots[j - 1u];
		flw_depths[j] = flw_depths[j - 1u];
		j--;
	}
	flw_slots[j] = s;
	flw_depths[j] = d;
}
uint flw_visible = flw_length;
_FLW_VISIBILITY_BODY
for (uint i = 0u; i < flw_length+0u; i++) {
	flw_node = flw_slots[i];
	flw_nodes[flw_node*2u+0u].x = i + 1u < flw_length ? flw_slots[i + 1u] : 0xffffffffu;
	float transparentDensity = flw_layerBefore(flw_node, i);
	flw_nodes[flw_node*2u+1u].w = floatBitsToUint(transparentDensity);
}
flw_heads[flw_pixel] = flw_length == 0u ? 0xffffffffu : flw_slots[0];
if (_FLW_SORT_COUNTS_LAYERS && flw_length > _FLW_SORT_LAYER_BIAS) {
	atomicMax(flw_layers, flw_length - _FLW_SORT_LAYER_BIAS);
}
