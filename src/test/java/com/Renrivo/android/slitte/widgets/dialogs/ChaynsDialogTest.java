/*
 * Robolectric tests for ChaynsDialog. A shared builder gives each dialog a marked-up title, a
 * message, a text positive button and an icon-only negative button, and both listeners append to
 * clicks. Each test shows the dialog and reads its views back through text(). One test checks the
 * rendered texts and that a click runs its listener and closes the dialog. The other advances the
 * main looper's fake clock through a positive close time.
 */
package com.Renrivo.android.slitte.widgets.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.Renrivo.android.icons.IconManager;
import com.Renrivo.android.slitte.widgets.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChaynsDialogTest {

    /**
     * JUnit makes a new instance for every test method, so each test gets a fresh activity and an
     * empty clicks list.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> clicks = new ArrayList<>();

    private ChaynsDialog dialog() {
        ChaynsDialog dialog = new ChaynsDialog(activity);
        dialog.setTitle("<b>Hinweis</b>");
        dialog.setMessage("Weiter?");
        dialog.setPositiveButton("OK", v -> clicks.add("positive"));
        dialog.setNegativeIcon("fa-times");
        dialog.setNegativeButton(null, v -> clicks.add("negative"));
        return dialog;
    }

    /**
     * Returns null for a view that is not VISIBLE, so a hidden label can be asserted as null
     * instead of reading leftover text.
     */
    private static String text(ChaynsDialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void showsTitleMessageAndButtonsAndAClickCallsItsListenerAndCloses() {
        ChaynsDialog dialog = dialog();
        dialog.show();
        // The bold markup in the title is rendered, so only the plain word remains as text.
        assertEquals("Hinweis", text(dialog, R.id.tvChaynsDialogTitle));
        assertEquals("Weiter?", text(dialog, R.id.tvChaynsDialogMessage));
        assertEquals("OK", text(dialog, R.id.tvChaynsDialogPositive));
        // A null negative text leaves only the icon view visible, showing the Font Awesome glyph
        // for fa-times.
        assertEquals(IconManager.getINSTANCE().getFontAwesomeIcon("fa-times"), text(dialog, R.id.itvChaynsDialogNegative));
        assertEquals(null, text(dialog, R.id.tvChaynsDialogNegative));

        dialog.getNegativeButton().performClick();
        assertEquals(List.of("negative"), clicks);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void closeTimeClosesTheDialogThroughItsButton() {
        ChaynsDialog dialog = dialog();
        dialog.setPositiveCloseTime(3);
        dialog.show();
        // With a close time of 3 the label reads "OK (3 Sek.)". After 2 seconds the dialog is
        // still up. After 5 seconds in total it has closed through its positive button, which is
        // why clicks holds "positive".
        assertEquals("OK (3 Sek.)", text(dialog, R.id.tvChaynsDialogPositive));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(dialog.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(dialog.isShowing());
        assertEquals(List.of("positive"), clicks);
    }
}
