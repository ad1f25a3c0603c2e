bool flw_discardPredicate(vec4 finalColor) {
    return false;
}
