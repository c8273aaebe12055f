/*
 * Picks the font family by platform once, at class load, and builds the shared 13-point plain
 * button font from it.
 */
package com.amazon.adrive.client.common;

import com.amazon.adrive.client.gui.platforms.OS;

import java.awt.Font;

/**
 * Fonts the windows share.
 */
public final class UISetting {
    public static final String FONT_NAME = OS.isWindows() ? "Segoe UI" : "Lucida Grande";
    public static final Font FONT_BTN = new Font(FONT_NAME, Font.PLAIN, 13);

    private UISetting() {
    }
}
