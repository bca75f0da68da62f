/*
 * Three appearance choices, each carrying a German display label; SYSTEM presumably follows the
 * device setting.
 */
package com.garvidex.app.stores

enum class AppAppearance(val label: String) {
    SYSTEM("System"),
    LIGHT("Hell"),
    DARK("Dunkel");
}
