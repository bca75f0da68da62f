/*
 * Defines the app's palette as top-level Compose colors, mostly in light and dark pairs that the
 * theme file maps into Material color roles.
 */
package com.garvidex.app.ui.theme

import androidx.compose.ui.graphics.Color

val BrandBlue     = Color(0xFF1F69F0)
val BrandTeal = Color(0xFF17CCC4)

val AccentLight = Color(0xFF007AFF)
val AccentDark = Color(0xFF0A84FF)

val GroupedBgLight = Color(0xFFF2F2F7)
val GroupedBgDark = Color(0xFF000000)
val GroupedCardLight = Color(0xFFFFFFFF)
val GroupedCardDark = Color(0xFF1C1C1E)
/**
 * Values are packed ARGB, so the leading 0x99 or 0x4A byte makes these partly transparent over
 * whatever they are drawn on.
 */
val LabelSecondaryLight = Color(0x993C3C43)
val LabelSecondaryDark = Color(0x99EBEBF5)
val SeparatorLight = Color(0x4A3C3C43)
val SeparatorDark = Color(0x99545458)
val DestructiveLight = Color(0xFFFF3B30)
val DestructiveDark = Color(0xFFFF453A)

val ProGold = Color(0xFFF0B93C)
