package com.miberen.mapapp.ui

/**
 * Size of the on-map buttons (zoom controls, north-up button); [attrValue] is the value of the
 * XML size attribute that selects it.
 */
enum class ButtonSize(val attrValue: String) {
    Normal("normal"),
    Large("large")
}
