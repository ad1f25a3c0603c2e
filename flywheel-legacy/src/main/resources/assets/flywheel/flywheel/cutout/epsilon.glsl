bool flw_discardPredicate(vec4 finalColor) {
    return flw_belowAlpha(finalColor, 0.01);
}
