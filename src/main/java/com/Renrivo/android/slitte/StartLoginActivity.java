/*
 * Runs the start screen: a looping background video plays, a logo slides into place, and the next
 * and why buttons appear, while the login activity is prepared in the background. Only one
 * instance is kept, through the static Instance field. A second onCreate finishes itself, and
 * onDestroy only tears down shared state when it runs on the live instance. About a second after
 * creation the login activity is started hidden, and the next button either shows it or starts it
 * visible. Once an event-bus start event arrives with forced login and a logged-in user, the logo
 * slides to its end position and SlitteActivity opens.
 */
package com.Renrivo.android.slitte;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.TouchDelegate;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.Renrivo.android.slitte.data.model.CustomVideoView;
import com.Renrivo.android.slitte.events.OnStartSlitteActivityEvent;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.SettingsManager;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.squareup.otto.Subscribe;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

import org.jetbrains.annotations.NotNull;

public class StartLoginActivity extends AppCompatActivity {
    /**
     * Log tag used by every Log call in this class.
     */
    static final String TAG = StartLoginActivity.class.getCanonicalName();
    /**
     * The live screen. It is set in onCreate and cleared only by that same object's onDestroy, so
     * getInstance returns null before creation and after teardown.
     */
    private static StartLoginActivity Instance;

    /**
     * Set just before the login intent is sent. This stops the one-second fallback in onCreate
     * from starting a second login activity after a tap already started one.
     */
    private boolean loginActivityCreated;
    /**
     * Kept as a field so onDestroy can drop the pending fallback login start. The other Handlers
     * here are created on the spot and are never cancelled.
     */
    private final Handler loginHandler = new Handler();
    /**
     * Set when the logo animation ends and saved in onSaveInstanceState, so a recreated screen
     * skips straight to the final layout.
     */
    private boolean m_animationCompleted = false;
    /**
     * True for 500 ms after a first back press; a second press inside that window exits.
     */
    private boolean doubleBackToExitPressedOnce = false;

    /**
     * Holds the logo animation until onStartSlitteActivity replaces it with the closing animation.
     */
    private AnimatorSet m_animatorSet;
    /**
     * Logo slide time in ms: 500 on first launch, 0 after a restore where the animation had
     * already finished.
     */
    private int duration = 500;

    public static StartLoginActivity getInstance() {
        return Instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature only takes effect before content is set, so the window is
        // configured before anything else.
        setFullscreenFlags();

        super.onCreate(savedInstanceState);

        //Do not create second Activity
        if (Instance != null) {
            finish();
            return;
        }

        Instance = this;

        setContentView(R.layout.activity_startlogin);
        ImageView mainLogo = findViewById(R.id.tobitLogo);

        // Fixes the logo width from a dimension resource, while its height wraps its content.
        final int logoWidth = (int) getResources().getDimension(R.dimen.tobit_software_logo_width);
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(logoWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        mainLogo.setLayoutParams(logoParams);

        m_animatorSet = new AnimatorSet();

        // A restored state with anim_completed drops the duration to 0. setupAnimations then also
        // skips its 1500 ms start delay, so the logo appears already in place and the buttons
        // follow 1000 ms later.
        if (savedInstanceState != null && savedInstanceState.getBoolean("anim_completed", false)) {
            duration = 0;
        }

        setupBackgroundVideo();
        setupAnimations(duration);
        // Must follow setupAnimations, because the set only gets its animator and end listener in
        // that call.
        m_animatorSet.start();
        setupButtons();

        //register and handle OnStartSlitteActivityEvent
        EventBus.getInstance().register(this);

        // Fallback: if nothing has started the login activity within 1000 ms, it is started
        // without its dialog. Adding the 200 ms delay inside createLoginActivity, it launches
        // about 1.2 s after creation.
        loginHandler.postDelayed(() -> {
            if (!loginActivityCreated) {
                createLoginActivity(false);
            }
        }, 1000);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // On first launch the video is set up both here and in onCreate. Each call replaces the
        // listeners, sets the URI again and calls start, so returning from a stop starts the video
        // again.
        setupBackgroundVideo();
    }

    @Override
    public void onResume() {
        Log.v(TAG, "onResume");
        super.onResume();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    protected void onStop() {
        Log.v(TAG, "onStop");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // A duplicate that finished early in onCreate leaves the live screen and its login alone.
        if (Instance != this) {
            super.onDestroy();
            return;
        }
        // Drops the fallback login start if it has not run yet, so it cannot launch a login
        // activity for a destroyed screen.
        loginHandler.removeCallbacksAndMessages(null);

        // The login activity is closed together with this screen.
        if (TobitLoginActivity.getInstance() != null) {
            TobitLoginActivity.getInstance().finish();
        }

        loginActivityCreated = false;

        // Cleared so a later StartLoginActivity passes the duplicate check in onCreate.
        Instance = null;

        // Unregistering throws if registration never happened. That case is only logged.
        try {
            EventBus.getInstance().unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Log.v(TAG, "onPause");
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        // Second press within 500 ms: finishAffinity closes the activities of this task, and
        // System.exit then ends the process.
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();

            finishAffinity();
            System.exit(0);
        } else {
            // A first press arms the flag and shows a hint. The flag resets after 500 ms, so a
            // slower second press counts as a new first press.
            doubleBackToExitPressedOnce = true;
            Toast.makeText(this, R.string.exit_toast_text, Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(() -> doubleBackToExitPressedOnce = false, 500);
        }
    }

    @Override
    protected void onSaveInstanceState(@NotNull Bundle outState) {

        // Only the true case is written; a missing key reads back as false in onCreate.
        if (m_animationCompleted) {
            outState.putBoolean("anim_completed", true);
        }

        super.onSaveInstanceState(outState);
    }

    private void setFullscreenFlags() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    private void setupBackgroundVideo() {

        final CustomVideoView videoView = findViewById(R.id.vvBackground);
        final RelativeLayout tempBackground = findViewById(R.id.tempBackground);

        // When both SlitteApp checks pass, a negative bottom margin equal to the navigation bar
        // height pushes the placeholder under the bar. For a 48 px bar the margin becomes -48.
        // Failures such as layout params of another type are caught and only logged.
        if (SlitteApp.hasNavigationBar(this) && SlitteApp.isChaynsApp()) {
            try {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tempBackground.getLayoutParams();
                params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, SlitteApp.getNavigationBarHeight() * -1);
                tempBackground.setLayoutParams(params);
            } catch (Exception e) {
                e.printStackTrace();
                Log.w(TAG, "set margin for first Image failed");
            }
        }

        // On API 26 and later the video requests no audio focus, so starting it does not take
        // focus from other audio.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            videoView.setAudioFocusRequest(AudioManager.AUDIOFOCUS_NONE);
        }

        videoView.setOnInfoListener((mediaPlayer, what, extra) -> {

            // Only the first rendered frame is handled here; returning false leaves other info
            // codes to their default handling.
            if (MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START != what) {
                return false;
            }

            // The placeholder fades out once over 300 ms. Fill-after keeps it transparent until it
            // is set to GONE, and the GONE check stops a second fade.
            if (null != tempBackground && tempBackground.getVisibility() != View.GONE) {
                AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
                animation.setDuration(300);
                animation.setFillAfter(true);
                tempBackground.startAnimation(animation);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // Rewinds the video as the fade begins, so the revealed frames start from
                        // the beginning rather than from wherever playback has reached.
                        runOnUiThread(() -> videoView.seekTo(0));
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        runOnUiThread(() -> tempBackground.setVisibility(View.GONE));
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                animation.start();
            }

            return true;
        });

        // Errors are only logged; returning false leaves the view's default error handling in
        // place.
        videoView.setOnErrorListener((mediaPlayer, what, extra) -> {
            Log.e(TAG, "Backgound Video failed", new LogData()
                    .add("what", what)
                    .add("extra", extra));
            return false;
        });

        // Looping keeps the background running with no end, and the player does not hold the
        // screen on by itself.
        videoView.setOnPreparedListener(mediaPlayer -> {
            mediaPlayer.setScreenOnWhilePlaying(false);
            mediaPlayer.setLooping(true);
        });

        // Loads the video from the app's raw resources by package name and resource id.
        videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.chayns_hintergrund_video));

        // This already runs on the main thread, so start runs at once.
        runOnUiThread(videoView::start);
    }

    private void setupAnimations(long duration) {

        final Animator animator = createIconTopAnimator(duration);

        m_animatorSet.play(animator);
        m_animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        // The start delay is 1500 ms for an animated run and 0 when duration is 0. With 500 ms,
        // the logo moves from 1500 to 2000 ms and the buttons begin 1000 ms later, near 3000 ms.
        m_animatorSet.setStartDelay(duration != 0 ? 1500 : 0);

        m_animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Marked complete even when the run was instant; this flag is what
                // onSaveInstanceState stores.
                m_animationCompleted = true;
                new Handler().postDelayed(() -> startButtonsAnimation(), 1000);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    private void startButtonsAnimation() {
        final LinearLayout buttonParent = findViewById(R.id.llButtons);
        // Slides the button row by the same offset as the logo and fades it to full alpha, both
        // over 500 ms. Single-value ObjectAnimators start from the view's current value.
        final ObjectAnimator buttonsTranslationAnimator = ObjectAnimator.ofFloat(buttonParent, "translationY", getResources().getDimension(R.dimen.start_logo_y_translation));
        buttonsTranslationAnimator.setDuration(500);
        buttonsTranslationAnimator.start();
        final ObjectAnimator buttonsAlphaAnimator = ObjectAnimator.ofFloat(buttonParent, "alpha", 1.0f);
        buttonsAlphaAnimator.setDuration(500);
        buttonsAlphaAnimator.start();
    }

    private Animator createIconTopAnimator(long duration) {

        final LinearLayout mainContent = findViewById(R.id.llMainContent);

        // Same SlitteApp checks as for the video placeholder. The content gets extra top padding
        // equal to the navigation bar height, so a 16 px padding with a 48 px bar becomes 64 px.
        if (SlitteApp.hasNavigationBar(this) && SlitteApp.isChaynsApp()) {
            try {
                mainContent.setPadding(
                        mainContent.getPaddingLeft(),
                        mainContent.getPaddingTop() + SlitteApp.getNavigationBarHeight(),
                        mainContent.getPaddingRight(),
                        mainContent.getPaddingBottom()
                );
            } catch (Exception e) {
                e.printStackTrace();
                Log.w(TAG, "set padding for chaynsIcon failed");
            }
        }

        // Animates translationY from its current value to start_logo_y_translation over the given
        // duration. With 0 it jumps there as soon as the set runs.
        final ObjectAnimator topAnimator = ObjectAnimator.ofFloat(
                mainContent,
                "translationY",
                getResources().getDimension(R.dimen.start_logo_y_translation));
        topAnimator.setDuration(duration);

        return topAnimator;
    }

    private Animator createIconTBottomAnimator(long duration) {

        final LinearLayout mainLinearLayout = findViewById(R.id.llMainContent);

        // Closing move used by onStartSlitteActivity: the same content layout slides to
        // end_logo_y_translation.
        final ObjectAnimator bottomAnimator = ObjectAnimator.ofFloat(mainLinearLayout, "translationY", getResources().getDimension(R.dimen.end_logo_y_translation));
        bottomAnimator.setDuration(duration);

        return bottomAnimator;
    }

    private void setupButtons() {

        final Button nextButton = findViewById(R.id.btnNext);
        final Button whyButton = findViewById(R.id.btnWhy);
        final TextView whyTextView = findViewById(R.id.tvWhyText);

        Drawable background = getDrawable(R.drawable.rounded_corner);

        if (null != background) {
            // mutate keeps this tint off other users of the drawable resource, and both buttons
            // then share this one tinted instance.
            background.mutate();
            background.setColorFilter(SlitteApp.getDefaultColorSchemeColor(), PorterDuff.Mode.SRC_ATOP);
        }

        nextButton.setBackground(background);
        whyButton.setBackground(background);

        // enlarge the touch area of the next button
        final View parent = (View) nextButton.getParent();
        // Posted so the hit rect is read after layout. The touch area grows 100 px up, left and
        // down and 200 px right, so a hit rect of (50, 400, 250, 500) becomes (-50, 300, 450,
        // 600).
        parent.post(() -> {
            final Rect bounds = new Rect();
            nextButton.getHitRect(bounds);
            bounds.top -= 100;
            bounds.left -= 100;
            bounds.bottom += 100;
            bounds.right += 200;
            parent.setTouchDelegate(new TouchDelegate(bounds, nextButton));
        });

        nextButton.setOnClickListener(view -> runAction());
        // Gives the next button a high elevation, so it is drawn above siblings with lower
        // elevation.
        nextButton.setZ(100);

        whyButton.setOnClickListener(view -> {
            // First stage of a why tap: over 200 ms the why button fades out while next slides
            // sideways by start_login_next_x_translation.
            AnimatorSet set = new AnimatorSet();
            ValueAnimator fadeAnimator = ValueAnimator.ofFloat(1.0f, 0.0f);
            fadeAnimator.setDuration(200);
            fadeAnimator.addUpdateListener(animation -> {

                Float alpha = (Float) animation.getAnimatedValue();
                view.setAlpha(alpha);
            });

            ObjectAnimator nextAnimator = ObjectAnimator.ofFloat(nextButton, "translationX", getResources().getDimension(R.dimen.start_login_next_x_translation));
            nextAnimator.setDuration(200);

            set.play(fadeAnimator).with(nextAnimator);
            set.start();
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {

                    whyTextView.setVisibility(View.VISIBLE);
                    // A view that was GONE has no measured width yet, so the text is measured here.
                    whyTextView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                    // Second stage, timed from its own start. The text slides left by its full
                    // width from 300 to 1800 ms. Next fades in from 1100 to 1350 ms and slides
                    // back to 0 from 1500 to 1800 ms, so the set ends at 1800 ms.
                    ValueAnimator translationAnimator = ValueAnimator.ofFloat(0, -1 * whyTextView.getMeasuredWidth());
                    translationAnimator.setDuration(1500);
                    translationAnimator.setStartDelay(300);
                    translationAnimator.addUpdateListener(animation -> {
                        Float translation = (Float) animation.getAnimatedValue();
                        whyTextView.setTranslationX(translation);
                    });

                    ValueAnimator rightFadeAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
                    rightFadeAnimator.setDuration(250);
                    rightFadeAnimator.addUpdateListener(animation -> {
                        Float alpha = (Float) animation.getAnimatedValue();
                        nextButton.setAlpha(alpha);
                    });
                    rightFadeAnimator.setStartDelay(1100);

                    ObjectAnimator resetAnimator = ObjectAnimator.ofFloat(nextButton, "translationX", 0);
                    resetAnimator.setDuration(300);
                    resetAnimator.setStartDelay(1500);

                    AnimatorSet resetSet = new AnimatorSet();
                    resetSet.play(translationAnimator).with(rightFadeAnimator).with(resetAnimator);

                    resetSet.start();
                    resetSet.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {

                            // Hides both views and resets translation and alpha so the text leaves
                            // no offset behind. This code never shows the why button again.
                            whyButton.setVisibility(View.GONE);
                            whyTextView.setVisibility(View.GONE);
                            whyTextView.setTranslationX(0);
                            whyButton.setAlpha(1.0f);
                            whyTextView.setAlpha(0.0f);
                            // Next stays at the full alpha its fade-in brought it to.
                            nextButton.setAlpha(1.0f);
                            resetAnimator.removeAllListeners();
                            rightFadeAnimator.removeAllListeners();
                            translationAnimator.removeAllListeners();
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    });
                }
            });
        });
    }

    private void runAction() {
        // An existing login activity is only brought forward; otherwise one is started with its
        // dialog shown at once.
        if (TobitLoginActivity.getInstance() == null) {
            createLoginActivity(true);
        } else {
            TobitLoginActivity.getInstance().showLoginActivity();
        }
    }

    private void createLoginActivity(boolean showImmediately) {

        // An existing login activity is finished first, and the new one is only started after 200
        // ms.
        if (TobitLoginActivity.getInstance() != null) {
            TobitLoginActivity.getInstance().finish();
        }

        new Handler().postDelayed(() -> {
            // If a login activity still exists after the delay, nothing is started and
            // loginActivityCreated keeps its value.
            if (TobitLoginActivity.getInstance() != null) {
                return;
            }

            loginActivityCreated = true;
            Intent loginIntent = new Intent(this, TobitLoginActivity.class);
            // True when called from the next button, false from the fallback in onCreate.
            loginIntent.putExtra("INTENT_EXTRA_SHOW_DIALOG", showImmediately);
            // setFlags replaces any earlier flags, then NEW_TASK is added, so the intent carries
            // CLEAR_TOP and NEW_TASK together.
            loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(loginIntent);
        }, 200);
    }

    private void startSlitteActivity() {
        // Runs the intent and transition through runOnUiThread, so they happen on the main thread
        // whichever path calls this.
        runOnUiThread(() -> {
            Intent intent = new Intent(StartLoginActivity.this, SlitteActivity.class)
                    .putExtra("INTENT_ACTION_RELOAD_TAPP", true);
            startActivity(intent);
            // Replaces the default activity transition with a fade in and a fade out.
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        });
    }

    @Subscribe
    public void onStartSlitteActivity(OnStartSlitteActivityEvent event) {
        // A missing login in that app variant is only logged, and the method goes on.
        if (SlitteApp.isChaynsApp() && !LoginManager.getInstance().isLoggedIn()) {
            Log.e(TAG, "OnStartSlitteActivityEvent called without login");
        }

        // Only forced login with a logged-in user leads anywhere; otherwise the event changes
        // nothing here. Replacing m_animatorSet drops this field's reference to the logo
        // animation.
        if (SettingsManager.getINSTANCE().isForceLogin() && LoginManager.getInstance().isLoggedIn()) {
            m_animatorSet = new AnimatorSet();
            m_animatorSet.play(createIconTBottomAnimator(500));
            // Both end and cancel start SlitteActivity, so the next screen opens however the slide
            // stops.
            m_animatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    startSlitteActivity();
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    startSlitteActivity();
                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            // Posted through runOnUiThread, so the animation starts on the main thread whichever
            // thread delivered the event.
            runOnUiThread(() -> m_animatorSet.start());
        }
    }
}
