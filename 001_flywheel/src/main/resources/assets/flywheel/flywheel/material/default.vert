void flw_materialVertex() {
}
