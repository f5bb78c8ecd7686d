package com.miberen.mapapp

/**
 * The registry of the supported coordinate reference systems (EPSG codes) and their
 * transformations: the same as [Proj4Transformer], which the LayerProvider hands out
 * (getStyleProvider).
 */
typealias ProjectionRegistry = Proj4Transformer
