package touch

/**
 * Something on the map that takes touch events (see NodeLayer.getTouchTarget).
 */
interface TouchTarget
