package com.Renrivo.android.colors;

import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

import com.Renrivo.android.slitte.SlitteApp;

/**
 * The colour scheme derived from one main colour and a light or dark mode.
 */
public class ColorManager {

    public enum MODE {LIGHT, DARK}

    /**
     * Built once, with the default colour read at that time.
     */
    private static ColorManager INSTANCE;

    private final int m_color;
    private final MODE m_mode;

    public ColorManager(int color, MODE mode) {
        m_color = color;
        m_mode = mode;
    }

    private boolean isDark() {
        return m_mode == MODE.DARK;
    }

    public int getDialogBackground() {
        return isDark() ? 0xFF222222 : Color.WHITE;
    }

    public int getTitle() {
        return isDark() ? Color.WHITE : 0xFF222222;
    }

    public int getBodyText() {
        return isDark() ? 0xFFDDDDDD : 0xFF555555;
    }

    public int getDialogButtonBackgroundActive() {
        return m_color;
    }

    /** The main colour half faded into the dialog background. */
    public int getDialogButtonBackgroundInActive() {
        // 0.5 takes equal parts: main 0xFFFF0000 on white gives 0xFFFF7F7F.
        return ColorUtils.blendARGB(m_color, getDialogBackground(), 0.5f);
    }

    /** Black or white, whichever reads better on the main colour. */
    public int getDialogButtonText() {
        // Luminance runs from 0 to 1; exactly 0.5 still gives white text.
        return ColorUtils.calculateLuminance(m_color) > 0.5 ? Color.BLACK : Color.WHITE;
    }

    public int getDialogButtonIcon() {
        return getDialogButtonText();
    }

    /**
     * The app's own scheme: its default colour, light.
     */
    public static synchronized ColorManager getINSTANCE() {
        if (INSTANCE == null) {
            INSTANCE = new ColorManager(SlitteApp.getDefaultColorSchemeColor(), MODE.LIGHT);
        }
        return INSTANCE;
    }

    public int getToolbar() {
        return m_color;
    }

    public int getMenuActiveIcon() {
        return m_color;
    }

    public int getTappBackground() {
        return isDark() ? 0xFF121212 : 0xFFF9F9F9;
    }

    /** The colour of the wait cursors (progress bars). */
    public int getWaitcursor() {
        return m_color;
    }
}
