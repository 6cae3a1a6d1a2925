/*
 * Builds a dialog whose title, message, optional custom view and up to two buttons come from
 * setters, and turns them into views only once, in onCreate, so every setter has to be called
 * before the dialog is first shown. onCreate inflates the layout and applies ColorManager colors
 * when a manager is set. Each button is shown only if it has text or a recognized icon, and a tap
 * dismisses the dialog before the stored listener runs. A button with a close time runs a
 * CountDownTimer that relabels it each second and finally clicks it. dismiss cancels both timers,
 * and an OnShowListener gives both buttons the same width after layout.
 */
package com.Renrivo.android.slitte.widgets.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.IconTextView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.icons.IconManager;
import com.Renrivo.android.slitte.widgets.R;

/**
 * ChaynsDialog. A {@link Dialog} that has up to two Buttons. A Positive and a Negative Button.
 */
public class ChaynsDialog extends Dialog {

    /**
     * Views of the positive button: the icon glyph view, the label, and the clickable container
     * that holds both. All three are looked up in onCreate and stay null before it runs.
     */
    protected IconTextView m_itvChaynsDialogPositive;
    protected TextView m_tvChaynsDialogPositive;
    protected LinearLayout m_llChaynsDialogPositive;

    /**
     * Negative counterparts of the positive button views, also null until onCreate.
     */
    protected IconTextView m_itvChaynsDialogNegative;
    protected TextView m_tvChaynsDialogNegative;
    protected LinearLayout m_llChaynsDialogNegative;

    /**
     * Positive button settings, read once by onCreate. The icon is a name that IconManager must
     * recognize, and the icon color is a string handed to Color.parseColor.
     */
    protected String m_PositiveText;
    protected String m_PositiveIcon;
    protected String m_PositiveIconColor;
    protected View.OnClickListener m_PositiveClickListener;

    protected String m_NegativeText;
    protected String m_NegativeIcon;
    protected String m_NegativeIconColor;
    protected View.OnClickListener m_NegativeClickListener;

    /**
     * Auto-close delays in whole seconds. Zero or a negative value means no countdown and no
     * seconds suffix on the label.
     */
    protected int m_positiveCloseTime;
    protected int m_negativeCloseTime;

    /**
     * Integer.MIN_VALUE marks a color as unset, and onCreate treats any larger value as a custom
     * color, so the exact int Integer.MIN_VALUE cannot be chosen as a color.
     */
    protected int m_positiveTextColor = Integer.MIN_VALUE;
    protected int m_negativeTextColor = Integer.MIN_VALUE;
    protected int m_positiveBackgroundColor = Integer.MIN_VALUE;
    protected int m_negativeBackgroundColor = Integer.MIN_VALUE;

    private int m_mainColor;

    private ColorManager m_colorManager;

    private String m_title;
    /**
     * Resource IDs use -1 as unset. onCreate uses an ID only if it is greater than zero and the
     * matching String is null or empty.
     */
    private int m_titleID = -1;
    private String m_message;
    private int m_messageID = -1;

    private View m_optionalContent;

    public static final int BUTTON_NEGATIVE = 0;
    public static final int BUTTON_POSITIVE = 1;
    public static final int BUTTON_CANCEL = -1;

    /**
     * Created only when the matching close time is positive, and kept here so dismiss can cancel
     * them.
     */
    private CountDownTimer m_positiveCountDown;
    private CountDownTimer m_negativeCountDown;

    public ChaynsDialog(Context context) {
        super(context);
    }

    public ChaynsDialog(Context context, int theme) {
        super(context, theme);
    }

    protected ChaynsDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature has to be requested before setContentView. The layout supplies its
        // own title TextView instead.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.chayns_dialog);

        if (getColorManager() != null) {
            // Set the background to match the current color scheme
            findViewById(android.R.id.content).setBackgroundColor(getColorManager().getDialogBackground());
        }

        // Stretches the dialog window to the full available width instead of wrapping its content.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);


        // Set the correct title
        TextView title = findViewById(R.id.tvChaynsDialogTitle);
        // The String title takes precedence over the ID and goes through Html.fromHtml, so simple
        // markup is rendered. With neither, the view is GONE and takes no space.
        if (m_title != null && !m_title.isEmpty()) {
            title.setVisibility(View.VISIBLE);
            title.setText(Html.fromHtml(m_title));
        } else if (m_titleID > 0) {
            title.setVisibility(View.VISIBLE);
            title.setText(m_titleID);
        } else{
            title.setVisibility(View.GONE);
        }
        // Set the correct message
        TextView message = findViewById(R.id.tvChaynsDialogMessage);
        if (getColorManager() != null) {
            // Set the colors to the matching color scheme
            title.setTextColor(getColorManager().getTitle());
            message.setTextColor(getColorManager().getBodyText());
        }
        // Same precedence as the title: a non-empty String wins, then an ID above zero, otherwise
        // GONE.
        if (m_message != null && !m_message.isEmpty()) {
            message.setVisibility(View.VISIBLE);
            message.setText(Html.fromHtml(m_message));
        } else if (m_messageID > 0) {
            message.setVisibility(View.VISIBLE);
            message.setText(m_messageID);
        } else{
            message.setVisibility(View.GONE);
        }

        LinearLayout button_Container = findViewById(R.id.llChaynsDialogButtonContainer);

        m_llChaynsDialogPositive = findViewById(R.id.llChaynsDialogPositive);

        // The background drawable for the button depending on the active state and the color scheme
        StateListDrawable stateListDrawablePositive = null;

        if (getColorManager() != null) {
            // Pressed, selected and disabled states get the inactive color, and enabled gets the
            // active one. StateListDrawable uses the first entry that matches, so a pressed
            // enabled button shows the inactive color because the pressed entry is added first.
            stateListDrawablePositive = new StateListDrawable();

            PaintDrawable drawable = new PaintDrawable(getColorManager().getDialogButtonBackgroundInActive());
            drawable.setCornerRadius(6f);
            stateListDrawablePositive.addState(new int[] {android.R.attr.state_pressed}, drawable);
            drawable = new PaintDrawable(getColorManager().getDialogButtonBackgroundInActive());
            drawable.setCornerRadius(6f);
            stateListDrawablePositive.addState(new int[] {android.R.attr.state_selected}, drawable);
            drawable = new PaintDrawable(getColorManager().getDialogButtonBackgroundInActive());
            drawable.setCornerRadius(6f);
            stateListDrawablePositive.addState(new int[] {-android.R.attr.state_enabled}, drawable);
            drawable = new PaintDrawable(getColorManager().getDialogButtonBackgroundActive());
            drawable.setCornerRadius(6f);
            stateListDrawablePositive.addState(new int[] {android.R.attr.state_enabled}, drawable);
        }

        // There are three outcomes. With a color manager and no custom color, the state drawable
        // is used. With a custom color, a flat rounded drawable with no pressed feedback is used,
        // even without a manager. With neither, the layout's own background stays.
        if (stateListDrawablePositive != null && this.m_positiveBackgroundColor == Integer.MIN_VALUE) {
            // Use the color scheme's drawable unless a custom background color was set
            m_llChaynsDialogPositive.setBackground(stateListDrawablePositive);
        } else if (this.m_positiveBackgroundColor > Integer.MIN_VALUE) {
            PaintDrawable backgroundColorDrawable = new PaintDrawable(this.m_positiveBackgroundColor);
            backgroundColorDrawable.setCornerRadius(6f);
            // Padding is in pixels: 2 on the left, top and right and 5 at the bottom. The negative
            // button uses 10 at the bottom.
            backgroundColorDrawable.setPadding(2, 2, 2, 5);
            m_llChaynsDialogPositive.setBackground(backgroundColorDrawable);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // add small shadow under the button for more 3D effect
            m_llChaynsDialogPositive.setElevation(5);
            m_llChaynsDialogPositive.setTranslationX(1);
            m_llChaynsDialogPositive.setTranslationY(2);
        }

        m_itvChaynsDialogPositive = m_llChaynsDialogPositive.findViewById(R.id.itvChaynsDialogPositive);
        m_tvChaynsDialogPositive = m_llChaynsDialogPositive.findViewById(R.id.tvChaynsDialogPositive);

        // Set the correct text color for the text and icons
        if (this.m_positiveTextColor > Integer.MIN_VALUE) {
            m_tvChaynsDialogPositive.setTextColor(this.m_positiveTextColor);
        } else if (getColorManager() != null) {
            m_itvChaynsDialogPositive.setTextColor(getColorManager().getDialogButtonIcon());
            m_tvChaynsDialogPositive.setTextColor(getColorManager().getDialogButtonText());
        }

        // The button is shown if it has non-empty text or an icon name that IconManager
        // recognizes. An unrecognized icon name alone leaves the button GONE.
        if ((m_PositiveText != null && !m_PositiveText.isEmpty())
                || (m_PositiveIcon != null && !m_PositiveIcon.isEmpty() && IconManager.getINSTANCE().isIcon(m_PositiveIcon))) {
            if(m_PositiveText != null && !m_PositiveText.isEmpty()) {
                // With a close time, the first label already carries the seconds, for example text
                // OK with 5 gives "OK (5 Sek.)".
                m_tvChaynsDialogPositive.setText(m_PositiveText + (m_positiveCloseTime > 0 ? " (" + m_positiveCloseTime + " Sek.)" : ""));
                m_tvChaynsDialogPositive.setVisibility(View.VISIBLE);
            }
            if (m_PositiveIcon != null && !m_PositiveIcon.isEmpty() && IconManager.getINSTANCE().isIcon(m_PositiveIcon)) {
                m_itvChaynsDialogPositive.setText(IconManager.getINSTANCE().getFontAwesomeIcon(m_PositiveIcon));
                if (m_PositiveIconColor != null) {
                    // Color.parseColor throws IllegalArgumentException for a string it cannot
                    // parse, which would abort onCreate.
                    m_itvChaynsDialogPositive.setTextColor(Color.parseColor(m_PositiveIconColor));
                }
                m_itvChaynsDialogPositive.setVisibility(View.VISIBLE);
            }
            // dismiss runs before the listener and cancels any running countdown, so the
            // auto-click cannot fire after a manual tap.
            m_llChaynsDialogPositive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if (m_PositiveClickListener != null) {
                        m_PositiveClickListener.onClick(v);
                    }
                }
            });


            // autoclose positive button in the amount of m_positiveCloseTime
            if (m_positiveCloseTime > 0) {
                // The timer runs one second longer than the close time. CountDownTimer delivers a
                // tick right after start, just under (N+1)*1000 ms, and integer division shows N.
                // For N = 5 the total is 6000 ms, the first tick at about 5999 ms shows 5, and
                // later ticks count down once per second until onFinish at about six seconds.
                m_positiveCountDown = new CountDownTimer((m_positiveCloseTime + 1) * 1000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        m_tvChaynsDialogPositive.setText(m_PositiveText + " (" + millisUntilFinished / 1000 + " Sek.)");
                    }

                    @Override
                    public void onFinish() {
                        // dismiss cancels this timer, then callOnClick runs the click listener set
                        // above, which dismisses again and calls the positive listener, so an
                        // auto-close behaves like a tap.
                        dismiss();
                        m_llChaynsDialogPositive.callOnClick();
                    }
                };
                m_positiveCountDown.start();
            }
        } else {
            // Checked again below, together with the negative button, to decide whether the whole
            // button row is hidden.
            m_llChaynsDialogPositive.setVisibility(View.GONE);
        }

        m_llChaynsDialogNegative = findViewById(R.id.llChaynsDialogNegative);

        // The background drawable for the button depending on the active state and the color scheme
        StateListDrawable stateListDrawableNegative = null;

        // Same four-state drawable as the positive button, built from separate PaintDrawable
        // instances.
        if (getColorManager() != null) {
            stateListDrawableNegative = new StateListDrawable();

            PaintDrawable drawable = new PaintDrawable(getColorManager().getDialogButtonBackgroundInActive());
            drawable.setCornerRadius(6f);
            stateListDrawableNegative.addState(new int[] {android.R.attr.state_pressed}, drawable);
            drawable = new PaintDrawable(getColorManager().getDialogButtonBackgroundInActive());
            drawable.setCornerRadius(6f);
            stateListDrawableNegative.addState(new int[] {android.R.attr.state_selected}, drawable);
            drawable = new PaintDrawable(getColorManager().getDialogButtonBackgroundInActive());
            drawable.setCornerRadius(6f);
            stateListDrawableNegative.addState(new int[] {-android.R.attr.state_enabled}, drawable);
            drawable = new PaintDrawable(getColorManager().getDialogButtonBackgroundActive());
            drawable.setCornerRadius(6f);
            stateListDrawableNegative.addState(new int[] {android.R.attr.state_enabled}, drawable);
        }

        // Same three outcomes as for the positive background: scheme drawable, custom flat color,
        // or the layout's own background.
        if (stateListDrawableNegative != null && this.m_negativeBackgroundColor == Integer.MIN_VALUE) {
            // Use the color scheme's drawable unless a custom background color was set
            m_llChaynsDialogNegative.setBackground(stateListDrawableNegative);
        } else if (this.m_negativeBackgroundColor > Integer.MIN_VALUE) {
            PaintDrawable backgroundColorDrawable = new PaintDrawable(this.m_negativeBackgroundColor);
            backgroundColorDrawable.setCornerRadius(6f);
            backgroundColorDrawable.setPadding(2, 2, 2, 10);
            m_llChaynsDialogNegative.setBackground(backgroundColorDrawable);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // add small shadow under the button for more 3D effect
            m_llChaynsDialogNegative.setElevation(5);
            m_llChaynsDialogNegative.setTranslationX(1);
            m_llChaynsDialogNegative.setTranslationY(2);
        }

        m_itvChaynsDialogNegative = m_llChaynsDialogNegative.findViewById(R.id.itvChaynsDialogNegative);
        m_tvChaynsDialogNegative = m_llChaynsDialogNegative.findViewById(R.id.tvChaynsDialogNegative);

        // Set the correct text color for the text and icons
        if (this.m_negativeTextColor > Integer.MIN_VALUE) {
            m_tvChaynsDialogNegative.setTextColor(this.m_negativeTextColor);
        } else if (getColorManager() != null) {
            m_itvChaynsDialogNegative.setTextColor(getColorManager().getDialogButtonIcon());
            m_tvChaynsDialogNegative.setTextColor(getColorManager().getDialogButtonText());
        }

        // Visibility follows the same rule as the positive button: non-empty text or a recognized
        // icon name.
        if ((m_NegativeText != null && !m_NegativeText.isEmpty())
                || (m_NegativeIcon != null && !m_NegativeIcon.isEmpty() && IconManager.getINSTANCE().isIcon(m_NegativeIcon))) {
            if(m_NegativeText != null && !m_NegativeText.isEmpty()) {
                m_tvChaynsDialogNegative.setText(m_NegativeText + (m_negativeCloseTime > 0 ? " (" + m_negativeCloseTime + " Sek.)" : ""));
                m_tvChaynsDialogNegative.setVisibility(View.VISIBLE);
            }
            if (m_NegativeIcon != null && !m_NegativeIcon.isEmpty() && IconManager.getINSTANCE().isIcon(m_NegativeIcon)) {
                m_itvChaynsDialogNegative.setText(IconManager.getINSTANCE().getFontAwesomeIcon(m_NegativeIcon));
                if (m_NegativeIconColor != null) {
                    m_itvChaynsDialogNegative.setTextColor(Color.parseColor(m_NegativeIconColor));
                }
                m_itvChaynsDialogNegative.setVisibility(View.VISIBLE);
            }
            // Dismisses first, which cancels both timers, then calls the negative listener if one
            // was given.
            m_llChaynsDialogNegative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if (m_NegativeClickListener != null) {
                        m_NegativeClickListener.onClick(v);
                    }
                }
            });

            // autoclose negative button in the amount of m_negativeCloseTime
            if (m_negativeCloseTime > 0) {
                // Uses the same extra second as the positive timer so the first tick shows the
                // configured count.
                m_negativeCountDown = new CountDownTimer((m_negativeCloseTime + 1) * 1000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        m_tvChaynsDialogNegative.setText(m_NegativeText + " (" + millisUntilFinished / 1000 + " Sek.)");
                    }

                    @Override
                    public void onFinish() {
                        // Auto-close ends by clicking the negative container, so the negative
                        // listener runs just as on a tap.
                        dismiss();
                        m_llChaynsDialogNegative.callOnClick();
                    }
                };
                m_negativeCountDown.start();
            }
        } else {
            m_llChaynsDialogNegative.setVisibility(View.GONE);
        }

        // Applies only when neither button is shown. The 50 px bottom padding on the content takes
        // the place of the hidden button row.
        if (m_llChaynsDialogPositive.getVisibility() == View.GONE
                && m_llChaynsDialogNegative.getVisibility() == View.GONE) {

            // if both buttons are hidden, hide the button layout container too and apply a little margin
            RelativeLayout chaynsDialogContent = findViewById(R.id.rlChaynsDialogContent);
            chaynsDialogContent.setPadding(0, 0, 0, 50);
            button_Container.setVisibility(View.GONE);
        }

        // Widths are known only after layout, so alignment waits until the dialog is shown. A GONE
        // button has width 0, which skips alignment. For example, a positive width of 240 px and a
        // negative width of 180 px set the negative to 240. Equal widths change nothing.
        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (m_llChaynsDialogNegative != null && m_llChaynsDialogPositive != null) {
                    int allignedWidth = 0;

                    int negativeWidth = m_llChaynsDialogNegative.getWidth();
                    int positiveWidth = m_llChaynsDialogPositive.getWidth();

                    if (negativeWidth != 0 && positiveWidth != 0) {
                        if (positiveWidth > negativeWidth) {
                            allignedWidth = positiveWidth;
                            LinearLayout.LayoutParams lpc = (LinearLayout.LayoutParams) m_llChaynsDialogNegative.getLayoutParams();
                            lpc.width = allignedWidth;
                            m_llChaynsDialogNegative.setLayoutParams(lpc);

                        } else if (positiveWidth < negativeWidth
                                && m_llChaynsDialogNegative.getVisibility() == View.VISIBLE) {
                            allignedWidth = negativeWidth;
                            LinearLayout.LayoutParams lpc = (LinearLayout.LayoutParams) m_llChaynsDialogPositive.getLayoutParams();
                            lpc.width = allignedWidth;
                            m_llChaynsDialogPositive.setLayoutParams(lpc);
                        }
                    }
                }
            }
        });

        // addView throws IllegalStateException if the view already has a parent, so one view
        // cannot be placed into two dialogs.
        if (m_optionalContent != null) {
            RelativeLayout optionalContentRelativeLayout = findViewById(R.id.rlChaynsDialogOptionalContent);
            optionalContentRelativeLayout.setVisibility(View.VISIBLE);
            optionalContentRelativeLayout.addView(m_optionalContent);
        }
    }


    /**
     * Cancelling both timers after super.dismiss stops further ticks and keeps onFinish from
     * clicking a button on a dismissed dialog. A timer that was never created stays null and is
     * skipped.
     */
    @Override
    public void dismiss() {
        super.dismiss();

        // Stop count down timer
        if (m_positiveCountDown != null) {
            m_positiveCountDown.cancel();
        }
        if (m_negativeCountDown != null) {
            m_negativeCountDown.cancel();
        }
    }

    /**
     * Only stored. It takes effect in onCreate, so it has to be called before the dialog is first
     * shown, and a non-empty value overrides any title ID.
     */
    public void setTitle(String a_title) {
        m_title = a_title;
    }

    /**
     * Overrides Dialog.setTitle(int) without calling super, so the ID is only stored and resolved
     * in onCreate, where only values above zero are used.
     */
    @Override
    public void setTitle(int a_titleId) {
        m_titleID = a_titleId;
    }

    public void setMessage(String a_message) {
        m_message = a_message;
    }

    /**
     * Stored for onCreate, which uses it only when it is above zero and no non-empty message
     * String was set.
     */
    public void setMessage(int a_messageID) {
        m_messageID = a_messageID;
    }

    // --------------------------------------------------------------------- Positive Button ------------------------------------------------------------------------

    public void setPositiveButton(String a_positiveText) {
        // Text without a listener still produces a working button: a tap only dismisses the
        // dialog.
        m_PositiveText = a_positiveText;
    }

    /**
     * The icon is shown only if IconManager recognizes the name, and it is then rendered as a
     * glyph from getFontAwesomeIcon.
     */
    public void setPositiveIcon(String a_positiveIcon) {
        m_PositiveIcon = a_positiveIcon;
    }

    /**
     * Accepts any string Color.parseColor understands, such as #RRGGBB. A null value leaves the
     * icon color as set by the color manager or the layout.
     */
    public void setPositiveIconColor(String a_positiveIconColor) {
        m_PositiveIconColor = a_positiveIconColor;
    }

    /**
     * A null listener keeps the button, and a tap then only dismisses.
     */
    public void setPositiveButton(String a_positiveText, View.OnClickListener a_leftClickListener) {
        m_PositiveText = a_positiveText;
        m_PositiveClickListener = a_leftClickListener;
    }

    /**
     * Without a manager, onCreate keeps the layout's own colors and backgrounds except for any
     * custom button colors.
     */
    public void setColorManager(ColorManager a_colorManager) {
        m_colorManager = a_colorManager;
    }

    protected ColorManager getColorManager() {
        return m_colorManager;
    }

    // --------------------------------------------------------------------- Negative Button ------------------------------------------------------------------------

    public void setNegativeButton(String a_negativeText) {
        // Same contract as the positive text: shown when non-empty, and a tap dismisses.
        m_NegativeText = a_negativeText;
    }


    /**
     * The same recognition rule as the positive icon applies.
     */
    public void setNegativeIcon(String a_negativeIcon) {
        m_NegativeIcon = a_negativeIcon;
    }

    /**
     * Same format and null behavior as the positive icon color.
     */
    public void setNegativeIconColor(String a_negativeIconColor) {
        m_NegativeIconColor = a_negativeIconColor;
    }

    /**
     * The listener runs after the dialog has been dismissed, on a tap or when the negative
     * countdown ends.
     */
    public void setNegativeButton(String a_negativeText, View.OnClickListener a_rightClickListener) {
        m_NegativeText = a_negativeText;
        m_NegativeClickListener = a_rightClickListener;
    }

    // --------------------------------------------------------------------- Text colors ------------------------------------------------------------------------

    public void setPositiveTextColor(int a_positiveColor) {
        // Takes a color int. Only the label is recolored, and the color manager's text and icon
        // colors are then skipped for this button.
        this.m_positiveTextColor = a_positiveColor;
    }

    public void setNegativeTextColor(int a_negativeColor) {
        // Takes a color int and has the same effect as the positive text color, applied to the
        // negative label.
        this.m_negativeTextColor = a_negativeColor;
    }

    // --------------------------------------------------------------------- Bakground colors ------------------------------------------------------------------------

    public void setPositiveBackgroundColor(int a_positiveColor) {
        // Replaces the scheme's state drawable with a flat rounded color, so pressed and disabled
        // states no longer change its look.
        this.m_positiveBackgroundColor = a_positiveColor;
    }

    public void setNegativeBackgroundColor(int a_negativeColor) {
        // Takes a color int and works like the positive background, with 10 px of bottom padding.
        this.m_negativeBackgroundColor = a_negativeColor;
    }

    // --------------------------------------------------------------------- Optional Content ------------------------------------------------------------------------

    public void setView(View a_optionalContent) {
        // The view is added into the optional content container during onCreate, and that
        // container is made visible only when a view is set.
        this.m_optionalContent = a_optionalContent;

    }

    // --------------------------------------------------------------------- Buttons and Close Times ----------------------------------------------------------------------------

    public LinearLayout getPositiveButton() {
        // Returns null until onCreate has run. After that it returns the container even when it is
        // GONE.
        return m_llChaynsDialogPositive;
    }

    public LinearLayout getNegativeButton() {
        // Null before onCreate, like the positive container.
        return m_llChaynsDialogNegative;
    }

    public void setPositiveCloseTime(int a_sec) {
        // Seconds until the positive button clicks itself. Only values above zero start a timer,
        // and they also add the seconds suffix to the label.
        m_positiveCloseTime = a_sec;
    }

    public void setNegativeCloseTime(int a_sec) {
        // Seconds until the negative button clicks itself, with the same rules as the positive
        // close time.
        m_negativeCloseTime = a_sec;
    }

}
