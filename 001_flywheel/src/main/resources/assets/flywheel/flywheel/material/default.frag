void flw_materialFragment() {
}
