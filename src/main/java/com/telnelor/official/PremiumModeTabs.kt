package com.telnelor.official

import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup

/**
 * Holds the mode toggle group and its login and buy tabs.
 */
class PremiumModeTabs(
    val toggle: MaterialButtonToggleGroup,
    val loginTab: MaterialButton,
    val buyTab: MaterialButton,
)
