package android.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A TextView that shows icon characters (see com.Renrivo.android.icons.IconManager). It lives in
 * android.widget so that layouts can name it as a plain tag.
 */
public class IconTextView extends TextView {

    /**
     * Layouts inflate views through this two-argument constructor, passing the tag's XML
     * attributes.
     */
    public IconTextView(Context context) {
        super(context);
    }

    public IconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
