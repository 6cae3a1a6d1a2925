package com.Renrivo.android.icons;

import java.util.HashMap;
import java.util.Map;

/**
 * Font Awesome icons by name ("fa-check"): the character of the icon in the Font Awesome font.
 */
public class IconManager {

    private static IconManager INSTANCE;

    /**
     * Filled in the constructor and never written afterwards.
     */
    private final Map<String, Character> m_icons = new HashMap<>();

    private IconManager() {
        // These code points lie in Unicode's private use area, so they show as icons only in the
        // Font Awesome typeface.
        m_icons.put("fa-check", '\uf00c');
        m_icons.put("fa-times", '\uf00d');
        m_icons.put("fa-search", '\uf002');
        m_icons.put("fa-circle", '\uf111');
        m_icons.put("fa-times-circle", '\uf057');
        m_icons.put("fa-check-circle", '\uf058');
        m_icons.put("fa-info-circle", '\uf05a');
        m_icons.put("fa-exclamation-triangle", '\uf071');
        m_icons.put("fa-lightbulb-on", '\uf672');
        m_icons.put("fa-trash", '\uf1f8');
    }

    public static synchronized IconManager getINSTANCE() {
        if (INSTANCE == null) {
            INSTANCE = new IconManager();
        }
        return INSTANCE;
    }

    public boolean isIcon(String name) {
        return m_icons.containsKey(name);
    }

    /**
     * @return the icon's character, or null for an unknown name
     */
    public String getFontAwesomeIcon(String name) {
        Character icon = m_icons.get(name);
        // A one-character string, ready to set as a view's text.
        return icon == null ? null : String.valueOf(icon);
    }
}
