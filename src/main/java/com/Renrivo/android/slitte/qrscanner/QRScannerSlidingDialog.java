/*
 * Runs a sliding panel that holds both a QR-code camera scanner and a site search list.
 * setMainAlpha cross-fades the two: below the offset from cameraThreshold the camera fades in, and
 * above it the search or nearby list takes over; showDashAnimation moves the handle between its
 * two levels. startCamera checks Play services and camera permission, then builds a camera1 or
 * camera2 source with a QR-only detector; hits arrive through the vision processor or the Firebase
 * callback, pass the shared repeat filter in handleDetections, and setScanResult returns the
 * value. Typing runs doSiteSearch and an empty box runs getNearSites; both share one HTTP client,
 * the paging fields and location coordinates stored in preferences. The host must call onPause,
 * onResume and onDestroy.
 */
package com.Renrivo.android.slitte.qrscanner;

import android.Manifest;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.hardware.camera2.CaptureRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.Animatable2Compat;

import com.Renrivo.android.chayns.calls.action.general.RequestGeoLocationCall;
import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.helpers.GPSManager;
import com.Renrivo.android.icons.iconify.Iconify;
import com.Renrivo.android.slitte.BaseFragmentActivity;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.adapters.SiteSearchAdapter;
import com.Renrivo.android.slitte.data.model.SiteNearbyResult;
import com.Renrivo.android.slitte.data.model.SiteSearchCheckBox;
import com.Renrivo.android.slitte.data.model.SiteSearchResult;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.PermissionManager;
import com.Renrivo.android.slitte.qrscanner.SlidePanel.SlidingUpPanelLayout;
import com.Renrivo.android.slitte.qrscanner.camerasource.Camera2Source;
import com.Renrivo.android.slitte.qrscanner.camerasource.CameraSource;
import com.Renrivo.android.slitte.qrscanner.views.CameraSourcePreview;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.github.penfeizhou.animation.apng.APNGDrawable;
import com.github.penfeizhou.animation.loader.AssetStreamLoader;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode;
import com.google.gson.Gson;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

public class QRScannerSlidingDialog {
  private static final String TAG = QRScannerSlidingDialog.class.getCanonicalName();
  private static final String NO_PERMISSIONS = "NO_PERMISSIONS";
  /**
   * 1 makes startCamera set useCamera2 false, which sends startup through the camera1 branch of
   * createCameraSourceFront/Back; 2 selects camera2 in the same places.
   */
  private static final Integer forcedCameraSource = 1;
  private static final int MIN_SEARCH_QUERY_LENGTH = 1;
  /**
   * Set true when showDashAnimation starts and back to false when its rounded-view margin
   * animation ends.
   */
  boolean dashAnimationStarted;
  private Activity mActivity;
  private View mMainView;
  private LinearLayout mMainLayout, mNoPermissionsLayout;
  private LinearLayout llTobitLogo;
  private TextView tvNoResults, tvNoPermissions;
  private EditText etSearchInput;
  private CameraSourcePreview mPreview;
  private View vTouchDrag;
  private RelativeLayout llHandle, llIcons, rlMagnifier, rlChaynsLoading, vQrFrame;
  private RelativeLayout rlScannerContent;
  private FrameLayout flCameraPreview, flCameraPreviewHolder;
  private FrameLayout.LayoutParams previewLayoutParams;
  private View topBorderView;
  private CardView cvHandle;
  private boolean usingFrontCamera = false;
  private InputMethodManager imm;
  private SlidingUpPanelLayout mParentView;
  private LinearLayout llCameraControls;
  private RelativeLayout rlCameraOverlay;
  private Button btnFlash;
  /**
   * hasCameraPermission becomes true only in startCamera's permission callback. The two "asked"
   * flags are set once PermissionManager gives a real answer rather than ASKED, or through
   * setPermissionsAsked. hiddenCamera keeps a camera running behind a preview with zero alpha.
   */
  private boolean isAlphaChanging, hasLocationPermission, hasCameraPermission, cameraPermissionAsked, locationPermissionAsked, hiddenCamera;
  private float mInitialMotionY;
  private RequestGeoLocationCall.GeoLocation geoLocation;
  private int screenHeight;
  private RecyclerView rvSiteSearch;
  private ImageView ivQRRounded;
  private SeekBar zoomSeekBar;
  private RelativeLayout rlRoundContainer, vRounded;
  /**
   * Holds the last level given to showDashAnimation, so a repeat request for the same level while
   * collapsed is skipped. setScanResult puts it back to true, and setMainAlpha sets it false when
   * its site-view/tab check fails.
   */
  private boolean sameAnimation = true;
  private View blackGradient;
  private ImageView searchIcon, qrIcon;
  private DisplayMetrics displayMetrics;
  private boolean cameraStarted;
  private int screenWidth;
  private ConstraintLayout clZoom;
  private SiteSearchAdapter siteSearchAdapter;
  /**
   * siteSearchCheckBoxes holds text-search hits and siteNearbyCheckBoxes nearby hits. Both are
   * filled on OkHttp worker threads and copied before they reach the adapter. getNearSites and
   * mainLayoutQR_OnClick read a non-empty siteSearchCheckBoxes as "a text search is showing".
   */
  private ArrayList<SiteSearchCheckBox> siteSearchCheckBoxes, siteNearbyCheckBoxes;
  /**
   * One client carries both search and nearby calls, so cancelAll() in doSiteSearch, getNearSites
   * or the text watcher drops whichever kind is still pending, and only the newest request can
   * update the list.
   */
  private OkHttpClient mOkSiteSearchClient = new OkHttpClient();
  private ArrayList<ImageView> mTobitLogoImages = new ArrayList<>();
  private Handler tobitLogoHandler;
  /**
   * Paging state shared with the scroll listener. loading is the listener's gate: it goes false
   * when a next page is requested and back to true when a callback receives a full page. skipIndex
   * grows by 20 per page, and take asks for 20 rows.
   */
  private int visibleItemCount, totalItemCount, pastVisiblesItems;
  private boolean loading = true;
  private int skipIndex = 0;
  private boolean hasMoreResults = false;
  private int take = 20;
  /**
   * Pinch-to-zoom listener handed out by getScaleGestureListener. onScaleBegin captures the
   * starting zoom, the zoom step per percent and the finger span, and onScaleEnd clears them. A
   * null left by a missing source keeps onScale inert for the rest of that gesture.
   */
  private ScaleGestureDetector.SimpleOnScaleGestureListener mScaleGestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
    private Integer zoomStartOffset = null;
    private Float zoomFactor = null;
    private Float startSpan = null;
    private Float onePercentPixels = null;

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
      if (zoomStartOffset == null || zoomFactor == null || onePercentPixels == null || startSpan == null) {
        return super.onScale(detector);
      }

      // Worked example: screenWidth 1080 gives onePercentPixels 5.4; a camera1 max zoom of 99
      // gives zoomFactor 0.99. Spreading the fingers by 54 px is 10 percent, so zoomDiff =
      // round(9.9) = 10, and a start zoom of 5 becomes setZoom(15). Pinching together gives a
      // negative span and lowers the zoom.
      final float span = detector.getCurrentSpan() - startSpan;
      final int zoomDiff = Math.round(zoomFactor * (span / onePercentPixels));
      final int newZoom = zoomStartOffset + zoomDiff;

      setZoom(newZoom);

      return super.onScale(detector);
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
      // getCurrentZoom returns null when neither source exists, which makes every onScale call of
      // this gesture fall through to the guard.
      zoomStartOffset = getCurrentZoom();
      zoomFactor = getZoomFactor();
      onePercentPixels = screenWidth / 200f; //half the screen will be one percent
      startSpan = detector.getCurrentSpan();

      return super.onScaleBegin(detector);
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
      zoomStartOffset = null;
      zoomFactor = null;
      onePercentPixels = null;
      startSpan = null;

      super.onScaleEnd(detector);
    }
  };
  /**
   * Chooses whether the start, zoom and flash code reads mCamera2Source or mCameraSource.
   * startCamera recomputes it, and the createCameraSource fallback can set it false.
   */
  private boolean useCamera2 = forcedCameraSource != null && forcedCameraSource == 2;
  /**
   * Only onPause sets this, so an onResume that arrives before the first pause builds no camera
   * source.
   */
  private boolean wasActivityResumed = false;
  private CameraSource mCameraSource = null;
  private Camera2Source mCamera2Source = null;
  private BarcodeDetector mBarcodeDetector = null;
  /**
   * Receives results from the vision detector; createCameraSourceFront/Back attach it only when
   * the detector reports itself operational.
   */
  private Detector.Processor<Barcode> mBarcodeDetectorProcessor = new Detector.Processor<Barcode>() {

    @Override
    public void release() {
      Log.v(TAG, "mBarcodeDetectorProcessor -> release");
    }

    @Override
    public void receiveDetections(Detector.Detections<Barcode> detections) {
      if (detections == null)
        return;

      // Hands off to the same handleDetections path used by the Firebase callback, so both
      // detectors share one repeat filter.
      QRScannerSlidingDialog.this.handleDetections(detections);
    }
  };

  private Timer mAutoCloseTimer = null;
  private boolean mIsFlashActive = false;
  private Callback mSearchRequestCallback = new Callback() {
    // A failure from a call that a newer search cancelled is ignored here; any other failure hides
    // the spinner and shows the "no results" text.
    @Override
    public void onFailure(@NotNull Call call, @NotNull IOException e) {
      Log.d(TAG, e, "Search request failed");
      // a request that a newer search cancelled leaves that search's cursor alone
      if (!call.isCanceled()) {
        showHideWaitCursor(false);
        showNoResults();
      }
    }

    // Runs on an OkHttp worker thread. The result lists are changed here, and views are touched
    // only inside runOnUiThread or through the view post in showHideWaitCursor.
    @Override
    public void onResponse(@NotNull Call call, @NotNull Response response) {
      try {
        if (response.body() == null) {
          Log.d(TAG, "Search response is null");

          showNoResults();

          return;
        }

        // The spinner is hidden before the status check, so a non-200 answer clears it as well; a
        // null body returns before this line.
        showHideWaitCursor(false);

        if (response.code() != 200) {
          response.close();
          showNoResults();

          return;
        }

        JSONArray jsonArr = new JSONArray(response.body().string());

        // A full page of 20 marks more results and reopens the scroll gate. With 20 rows, reaching
        // the end requests skip 20; with 7 rows, paging stops.
        if (jsonArr.length() >= 20) {
          hasMoreResults = true;
          loading = true;
        } else {
          hasMoreResults = false;
        }

        Gson gson = new Gson();

        for (int i = 0; i < jsonArr.length(); i++) {
          SiteSearchResult data = gson.fromJson(jsonArr.getJSONObject(i).toString(), SiteSearchResult.class);
          data.setIcon(System.getProperty("slitte.siteIconUrl", "https://images.example/l/") + data.getSiteId() + "?size=60");
          SiteSearchCheckBox checkBox = new SiteSearchCheckBox(data);

          // Duplicates are detected with contains, that is with SiteSearchCheckBox.equals, so a
          // row already held from an earlier page is not added twice.
          if (!siteSearchCheckBoxes.contains(checkBox)) {
            siteSearchCheckBoxes.add(new SiteSearchCheckBox(data));
          }
        }

        mActivity.runOnUiThread(() -> {
          // Results reach the adapter only while the input still holds text, so a late response
          // does not put search hits back over the nearby list after the box was cleared. The
          // adapter receives its own copy of the list.
          if (siteSearchAdapter != null && etSearchInput.getText().length() > 0) {
            siteSearchAdapter.updateSearchList(new ArrayList<>(siteSearchCheckBoxes));
          }

          if (siteSearchCheckBoxes.size() < 1) {
            showNoResults();
          } else {
            tvNoResults.setVisibility(View.GONE);
          }

          if (rvSiteSearch != null) {
            rvSiteSearch.invalidate();
          }
        });
      } catch (Exception e) {
        Log.w(TAG, e, "Unhandled error while processing search response");
      }
    }
  };
  @SuppressLint("ClickableViewAccessibility")
  private final View.OnTouchListener CameraPreviewTouchListener = (view, event) -> {

    view.onTouchEvent(event);

    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        if (useCamera2 && mCamera2Source != null) {
          mCamera2Source.autoFocus(success -> {
          }, event, view.getWidth(), view.getHeight());
        }

        return false;
      default:
        return false;
    }

  };
  /**
   * Nearby-sites callback. A failure is only logged, and a non-200 answer is closed without
   * showing "no results". Rows come from the response's "locations" array.
   */
  private Callback mSitesNearbyCallback = new Callback() {
    @Override
    public void onFailure(@NotNull Call call, @NotNull IOException e) {
      Log.d(TAG, e, "Search request failed");
    }

    @Override
    public void onResponse(@NotNull Call call, @NotNull Response response) {
      try {
        if (response.body() == null) {
          Log.d(TAG, "Search response is null");

          return;
        }

        showHideWaitCursor(false);

        if (response.code() == 200) {
          // A first page (skip 0) starts a fresh list; later pages append to it.
          if (skipIndex == 0) {
            siteNearbyCheckBoxes = new ArrayList<>();
          }

          String result = response.body().string();
          JSONObject responseJSON = new JSONObject(result);
          JSONArray jsonArr = responseJSON.getJSONArray("locations");

          // The threshold is take - 1, that is 19: a page of 19 or 20 rows keeps paging open,
          // while 18 rows ends it.
          if (jsonArr.length() >= take - 1) {
            hasMoreResults = true;
            loading = true;
          } else {
            hasMoreResults = false;
          }

          Gson gson = new Gson();

          for (int i = 0; i < jsonArr.length(); i++) {
            SiteNearbyResult data = gson.fromJson(jsonArr.getJSONObject(i).toString(), SiteNearbyResult.class);
            data.setIcon(System.getProperty("slitte.siteIconUrl", "https://images.example/l/") + data.getSiteId() + "?size=60");
            SiteSearchCheckBox checkBox = new SiteSearchCheckBox(data);

            if (!siteNearbyCheckBoxes.contains(checkBox)) {
              siteNearbyCheckBoxes.add(new SiteSearchCheckBox(data));
            }
          }

          mActivity.runOnUiThread(() -> {
            if (siteSearchAdapter != null) {
              siteSearchAdapter.updateSearchList(new ArrayList<>(siteNearbyCheckBoxes));
            }
            if (siteNearbyCheckBoxes.size() < 1) {
              showNoResults();
            } else {
              tvNoResults.setVisibility(View.GONE);
            }

            if (rvSiteSearch != null) {
              rvSiteSearch.invalidate();
            }
          });
        } else {
          response.close();
        }
      } catch (Exception e) {
        Log.w(TAG, e, "Unhandled error while processing search response");
      }
    }
  };
  /**
   * Given to camera1 sources through setFbDetectorCallback. It passes Firebase results to the
   * Firebase overload of handleDetections.
   */
  private com.Renrivo.android.chayns.calls.data.Callback<FirebaseVisionBarcode> fbDetectorCallback;
  private String searchQuery;
  /**
   * Last detected barcode value
   * Used to prevent spamming the same barcode
   */
  private String mLastDetectedBarcodeValue = "";
  /**
   * Picks the starting alpha of each visible pixel in the pixel-logo grid.
   */
  private Random mTobitIconAlphaRandom = new Random();

  /**
   * Call order matters here: mMainLayout is set before configureDialogStyle, which reads it, and
   * configureDialogStyle finds tvNoResults and the other views that getNearSites touches before
   * that load runs. The nearby load starts only with coarse location granted. The EventBus
   * registration is undone in onDestroy.
   */
  public QRScannerSlidingDialog(Activity activity, View view, SlidingUpPanelLayout slidingUpPanelLayout) {
    mActivity = activity;
    mMainView = view;
    mParentView = slidingUpPanelLayout;
    siteSearchCheckBoxes = new ArrayList<>();

    mMainLayout = mMainView.findViewById(R.id.mainLayoutQR);
    mNoPermissionsLayout = mMainView.findViewById(R.id.llNoPermission);
    configureDialogStyle();
    configureBtnClose();
    configureFlashButton();
    EventBus.getInstance().register(this);
    if (doesHaveLocationPermission()) {
      getNearSites(0);
    }

    llTobitLogo = mMainView.findViewById(R.id.llTobitLogo);

    fbDetectorCallback = new com.Renrivo.android.chayns.calls.data.Callback<FirebaseVisionBarcode>() {
      @Override
      public void callback(FirebaseVisionBarcode barcode) {
        handleDetections(barcode);
      }
    };
  }

  /**
   * Returns true only for SUCCESS. A user-resolvable failure also shows the Play services error
   * dialog; startCamera stops when this returns false.
   */
  private boolean checkGooglePlayAvailability() {
    GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
    int result = googleAPI.isGooglePlayServicesAvailable(mActivity);

    if (result != ConnectionResult.SUCCESS) {
      if (googleAPI.isUserResolvableError(result)) {
        googleAPI.getErrorDialog(mActivity, result, 2404).show();
        return false;
      }

      return false;
    }

    return true;
  }

  /**
   * The detector reports QR codes only, so other barcode formats produce no detections.
   */
  private BarcodeDetector createBarcodeDetector() {
    int formatFlags = Barcode.QR_CODE;

    return new BarcodeDetector.Builder(mActivity).setBarcodeFormats(formatFlags).build();
  }

  /**
   * Each call builds a new detector. The camera1 branch uses the front camera with
   * continuous-video focus at 30 fps. When the camera2 source is not native and camera2 is not
   * forced, useCamera2 is set false and the method calls itself once; that second call takes the
   * camera1 branch because forcedCameraSource is not 2.
   */
  private void createCameraSourceFront() {
    mBarcodeDetector = createBarcodeDetector();

    if (mBarcodeDetector.isOperational())
      mBarcodeDetector.setProcessor(mBarcodeDetectorProcessor);

    if (!useCamera2 && !(forcedCameraSource == 2)) {
      mCameraSource = new CameraSource.Builder(mActivity, mBarcodeDetector).setFacing(Camera.CameraInfo.CAMERA_FACING_FRONT).setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO).setRequestedFps(30f).build();
      mCameraSource.setFbDetectorCallback(fbDetectorCallback);
      startCameraSource();
    } else {
      mCamera2Source = new Camera2Source.Builder(mActivity, mBarcodeDetector).setFocusMode(CaptureRequest.CONTROL_AF_MODE_AUTO).setFlashMode(CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH).setFacing(1).build();

      if (mCamera2Source.isCamera2Native() || forcedCameraSource == 2) {
        startCameraSource();
      } else {
        useCamera2 = false;
        createCameraSourceFront();
      }
    }
  }

  /**
   * Same shape as createCameraSourceFront for the back camera. The camera1 source here also logs
   * autofocus movement, and the camera2 fallback recurses into this method.
   */
  private void createCameraSourceBack() {
    mBarcodeDetector = createBarcodeDetector();

    if (mBarcodeDetector.isOperational())
      mBarcodeDetector.setProcessor(mBarcodeDetectorProcessor);

    if (!useCamera2 && !(forcedCameraSource == 2)) {
      mCameraSource = new CameraSource.Builder(mActivity, mBarcodeDetector).setFacing(Camera.CameraInfo.CAMERA_FACING_BACK).setRequestedFps(30f).build();
      mCameraSource.setFbDetectorCallback(fbDetectorCallback);
      mCameraSource.setAutoFocusMoveCallback(success -> Log.d(TAG, "AutoFocus -> " + success));
      startCameraSource();
    } else {
      mCamera2Source = new Camera2Source.Builder(mActivity, mBarcodeDetector).setFocusMode(CaptureRequest.CONTROL_AF_MODE_AUTO).setFlashMode(CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH).setFacing(0).build();

      if (mCamera2Source.isCamera2Native() || forcedCameraSource == 2) {
        startCameraSource();
      } else {
        useCamera2 = false;
        createCameraSourceBack();
      }
    }
  }

  /**
   * A null source means nothing starts. Camera2 starts the preview and then rechecks flash support
   * now that a source exists. Camera1 gives the preview updatePreviewMargin as its sizing
   * callback, along with the hiddenCamera flag.
   */
  private void startCameraSource() {
    if (useCamera2) {
      if (mCamera2Source == null)
        return;

      Log.i(TAG, "Starting camera2");
      mPreview.start(mCamera2Source);

      configureFlashButton();
    } else {
      if (mCameraSource == null)
        return;

      Log.i(TAG, "Starting camera1");
      mPreview.start(mCameraSource, this::updatePreviewMargin, hiddenCamera);
    }

  }

  /**
   * Sizes the preview to the screen width, with height = width × ratio, and pulls it up with a
   * negative top margin so its centre sits mainViewTopMargin below the holder's top. Example with
   * density 3, a navigation bar, width 1080 and ratio 1.3333: navigationHeight 3,
   * mainViewTopMargin 537, height 1439, diff 719 - 537 = 182, topMargin -182.
   */
  private void updatePreviewMargin(Float ratio) {

    // 1 dp when the device has a navigation bar and 20 dp when it doesn't, converted with the
    // system density.
    int navigationHeight = SlitteApp.hasNavigationBar(mActivity) ? (int) (1 * Resources.getSystem().getDisplayMetrics().density) : (int) (20 * Resources.getSystem().getDisplayMetrics().density);
    int mainViewTopMargin = (int) (screenWidth / 2f - navigationHeight);
    int diff = (int) (screenWidth * ratio / 2f) - mainViewTopMargin;
    previewLayoutParams = new FrameLayout.LayoutParams(screenWidth, (int) (screenWidth * ratio));
    previewLayoutParams.topMargin = -diff;
    mPreview.setLayoutParams(previewLayoutParams);

    // Three seconds later, flCameraPreview is shown or hidden according to hiddenCamera at that
    // moment, and the background turns white.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        if (flCameraPreview != null) {
          if (hiddenCamera) {
            flCameraPreview.setVisibility(View.INVISIBLE);
          } else {
            flCameraPreview.setVisibility(View.VISIBLE);
          }
        }
        mMainView.findViewById(R.id.mainLayoutBackground).setBackgroundColor(Color.WHITE);
      }
    }, 3000);

    // Camera1 reaches this method only after its source exists, so the flash button's visibility
    // is rechecked here.
    configureFlashButton();
  }

  /**
   * Stops the preview and whichever source exists, and detaches the processor before it releases
   * the detector. All three fields are then null, so createCameraSourceFront/Back must run before
   * the next start. cameraStarted is left as it is.
   */
  private void stopCameraSource() {
    Log.i(TAG, "Stopping camera preview");

    mPreview.stop();

    if (mCameraSource != null)
      mCameraSource.stop();

    if (mCamera2Source != null)
      mCamera2Source.stop();

    if (mBarcodeDetector != null) {
      mBarcodeDetector.setProcessor(null);
      mBarcodeDetector.release();
    }

    mCameraSource = null;
    mCamera2Source = null;
    mBarcodeDetector = null;
    mIsFlashActive = false; // the torch goes off with its source
  }

  /**
   * Does nothing until onPause has run once. After that, a running camera1 scanner and camera2
   * get a fresh source, because stopCameraSource nulls it.
   */
  public void onResume() {
    if (!wasActivityResumed)
      return;

    // cameraStarted survives onPause because only stopCamera clears it, so a camera1 scanner that
    // was running when the app paused is rebuilt here.
    if (!useCamera2) {
      if (cameraStarted) {
        if (usingFrontCamera) {
          createCameraSourceFront();
        } else {
          createCameraSourceBack();
        }
      }
    } else {
      if (usingFrontCamera) {
        createCameraSourceFront();
      } else {
        createCameraSourceBack();
      }
    }
  }

  /**
   * Records that a pause has happened, releases the camera hardware and hides the keyboard. The
   * started state is kept for onResume.
   */
  public void onPause() {
    wasActivityResumed = true;

    stopCameraSource();

    if (imm != null) {
      if (etSearchInput != null) {
        imm.hideSoftInputFromWindow(etSearchInput.getWindowToken(), 0);
      }
    }
  }

  /**
   * Releases the camera through stopCameraSource. An exception from the EventBus unregister is
   * printed, not thrown.
   */
  public void onDestroy() {
    stopCameraSource();

    if (mBarcodeDetector != null)
      mBarcodeDetector.release();

    try {
      EventBus.getInstance().unregister(this);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Splits alpha into two ranges around the camera threshold. Up to the threshold, the camera
   * fades in with alpha/threshold, the handle turns from grey to white and the background from
   * white to black. Above it, the camera fades out over the rest of the range and the list fades
   * in. It also moves and scales the handle and icons.
   */
  public void setMainAlpha(float alpha) {
    float slidePanelOffset = mParentView.getCurrentSlideOffset();
    SlidingUpPanelLayout.PanelState currentState = mParentView.getPanelState();

    float transformFactor = Resources.getSystem().getDisplayMetrics().density;
    float thresHold1 = cameraThreshold();
    float thresHold2 = 1 - thresHold1;

    // Rounds to two decimals the same way as the setExpandedOffset call in configureDialogStyle,
    // so at the expanded panel position transformQRFactor comes out exactly 1 and the camera is
    // fully opaque.
    thresHold1 = new BigDecimal(thresHold1).setScale(2, RoundingMode.HALF_UP).floatValue();
    float transformQRFactor = alpha / thresHold1;

    RelativeLayout.LayoutParams cvHandleLayoutParams = (RelativeLayout.LayoutParams) cvHandle.getLayoutParams();
    RelativeLayout.LayoutParams vRoundedLayoutParams = (RelativeLayout.LayoutParams) vRounded.getLayoutParams();
    RelativeLayout.LayoutParams rlRoundContainerLayoutParams = (RelativeLayout.LayoutParams) rlRoundContainer.getLayoutParams();
    RelativeLayout.LayoutParams searchIconLayoutParams = (RelativeLayout.LayoutParams) searchIcon.getLayoutParams();
    RelativeLayout.LayoutParams qRIconLayoutParams = (RelativeLayout.LayoutParams) qrIcon.getLayoutParams();

    int userHandleDefaultColor = mActivity.getResources().getColor(R.color.account_grey);
    int chaynsUserHandleDefaultColor = mActivity.getResources().getColor(R.color.account_grey);
    int chaynsDefaultColor = mActivity.getResources().getColor(R.color.white);
    int transition1 = mActivity.getResources().getColor(R.color.white);

    int transitionColor3 = Color.WHITE;
    int transitionColor4 = mActivity.getResources().getColor(R.color.black);

    float currentAlpha;
    int finalCvDefaultColor = userHandleDefaultColor;
    int finalAppDefaultColor = transition1;
    // Example: threshold 0.60 and alpha 0.3 give a factor of 0.5, so the camera is at half alpha,
    // the handle colour halfway from grey to white and the background halfway from white to black.
    if (alpha <= thresHold1) {
      // User handle cv default color
      finalCvDefaultColor = (Integer) new ArgbEvaluator().evaluate(transformQRFactor, chaynsUserHandleDefaultColor, transitionColor3);
      // App default color
      finalAppDefaultColor = (Integer) new ArgbEvaluator().evaluate(transformQRFactor, chaynsDefaultColor, transitionColor4);
      currentAlpha = transformQRFactor;
    } else {
      // thresHold2 is computed from the unrounded threshold. Example with 0.5989: alpha 0.8 gives
      // (1 - 0.8) / 0.4011 ≈ 0.50 camera alpha, and the handle colour moves about 0.50 of the way
      // back toward grey.
      currentAlpha = (1 - alpha) / thresHold2;
      float transformHandleColorFactor = 1 - currentAlpha;
      // Catches the gap between the rounded and the unrounded threshold. With 0.6034 rounded to
      // 0.60, alpha 0.601 gives currentAlpha ≈ 1.006 and a factor ≤ 0, so currentAlpha falls back
      // to transformQRFactor ≈ 1.0017.
      if (transformHandleColorFactor > 0) {
        finalCvDefaultColor = (Integer) new ArgbEvaluator().evaluate(transformHandleColorFactor, transitionColor3, chaynsUserHandleDefaultColor);
      } else {
        currentAlpha = transformQRFactor;
      }
    }

    if (alpha <= 0) {
      currentAlpha = 0.0f;
    }

    final float finalAlpha = currentAlpha;
    int finalCvDefaultColor1 = finalCvDefaultColor;
    int finalAppDefaultColor1 = finalAppDefaultColor;
    // View changes run on the UI thread, so the values computed above are copied into effectively
    // final locals for the lambda.
    mActivity.runOnUiThread(() -> {
      isAlphaChanging = true;

      if (finalAlpha == 0) {
        isAlphaChanging = false;
      }

      cvHandle.setCardBackgroundColor(finalCvDefaultColor1);
      llCameraControls.setVisibility(View.VISIBLE);
      rlCameraOverlay.setVisibility(View.VISIBLE);
      flCameraPreview.setVisibility(View.VISIBLE);
      flCameraPreview.setAlpha(finalAlpha);
      rlCameraOverlay.setAlpha(finalAlpha);
      zoomSeekBar.setAlpha(finalAlpha);
      btnFlash.setAlpha(finalAlpha);
      blackGradient.setAlpha(finalAlpha);
      // The top border fades out as the camera fades in.
      topBorderView.setAlpha(1 - finalAlpha);
      mNoPermissionsLayout.setVisibility(View.GONE);

      // Factor ≤ 1 means alpha is within the rounded threshold, the camera half of the range. The
      // handle's left margin shrinks as L × (1 - a), and its width is large - (1 - a) × small: at
      // a = 0 that is large - small, and at a = 1 it is large.
      if (transformQRFactor <= 1) {
        int handleShortWidth = (int) mActivity.getResources().getDimension(R.dimen.qrscanner_cvhandle_smallwidth);
        int handleLargeWidth = (int) mActivity.getResources().getDimension(R.dimen.qrscanner_cvhandle_largewidth);
        int handleShortHight = (int) mActivity.getResources().getDimension(R.dimen.qrscanner_cvhandle_smallhight);
        int handleLargeHight = (int) mActivity.getResources().getDimension(R.dimen.qrscanner_cvhandle_largehight);
        int handleLeftMargin = (int) mActivity.getResources().getDimension(R.dimen.qrscanner_cvhandle_leftmargin);

        cvHandleLayoutParams.leftMargin = (int) (handleLeftMargin - (finalAlpha * handleLeftMargin));
        cvHandleLayoutParams.width = (int) (handleShortWidth - (1 - finalAlpha) * (handleShortWidth) + (handleLargeWidth - handleShortWidth));

        rvSiteSearch.setVisibility(View.GONE);

        // The handle, icon and rounded-view movement runs only when SlitteActivity reports no site
        // view created and the bottom navigation is on tab 0; otherwise sameAnimation is cleared.
        if (!SlitteActivity.getInstance().isChaynsSiteViewCreated() && (SlitteActivity.getInstance().getCustomBottomNavigationView().getCurrentTabIndex() == 0)) {
          cvHandle.setAlpha(finalAlpha);
          llHandle.requestLayout();

          // The icons fade and shrink at twice the rate, reaching zero at finalAlpha 0.5. The
          // rounded container fades at three times the rate, reaching zero at about 0.33, and the
          // same factors move the top margins of the rounded view and its container to zero.
          searchIcon.setAlpha(1 - (2 * finalAlpha));
          searchIcon.setScaleX(1 - (2 * finalAlpha));
          searchIcon.setScaleY(1 - (2 * finalAlpha));
          qrIcon.setAlpha(1 - (2 * finalAlpha));
          qrIcon.setScaleX(1 - (2 * finalAlpha));
          qrIcon.setScaleY(1 - (2 * finalAlpha));

          float roundedViewTopMargin = mActivity.getResources().getDimension(R.dimen.qrscanner_roundedview_topmargin);
          float roundedContainerTopMargin = mActivity.getResources().getDimension(R.dimen.qrscanner_roundedcontainer_topmargin);
          float qrIconTopMargin = mActivity.getResources().getDimension(R.dimen.qrscanner_qricon_topmargin);
          float searchIconTopMargin = mActivity.getResources().getDimension(R.dimen.qrscanner_searchicon_topmargin);

          vRoundedLayoutParams.topMargin = (int) (roundedViewTopMargin - (3 * finalAlpha * (roundedViewTopMargin)));
          rlRoundContainerLayoutParams.topMargin = (int) (roundedContainerTopMargin - (2 * finalAlpha * (roundedContainerTopMargin)));

          android.util.Log.d("MainAlpha", "finalAlpha: " + finalAlpha + ", cvHandleLayoutParams.topMargin: " + cvHandleLayoutParams.topMargin);

          rlRoundContainer.setAlpha(1 - (3 * finalAlpha));
          vRounded.requestLayout();
        } else {
          sameAnimation = false;
        }

        // Once the camera permission has been answered, each step refreshes the no-permission
        // layout, which this block hid just above.
        if (cameraPermissionAsked) {
          setHasPermission();
        }

        mMainView.findViewById(R.id.mainLayoutBackground).setBackgroundColor(finalAppDefaultColor1);
      } else {
        // List side of the range. The no-location notice is shown only after a denial has been
        // recorded, and the list fades in as 1 - finalAlpha; for example, camera alpha 0.5 gives
        // list alpha 0.5.
        if ((locationPermissionAsked) && (!hasLocationPermission))
          showNoLocationPermission();

        mMainView.findViewById(R.id.mainLayoutBackground).setBackgroundColor(Color.WHITE);

        rvSiteSearch.setVisibility(View.VISIBLE);
        rvSiteSearch.setAlpha(1 - finalAlpha);
        // the overlay lies above the list: its zoom bar and flash button would take the list's taps
        rlCameraOverlay.setVisibility(View.GONE);

        // With no search hits held, the nearby list is loaded from its first page.
        if ((siteSearchCheckBoxes == null) || (siteSearchCheckBoxes.size() < 1))
          getNearSites(0);
      }

    });

  }

  // thresHold1 of setMainAlpha before rounding: at that slide offset the camera shows in full
  private float cameraThreshold() {
    // Example with density 3, width 1080, status bar 72 and height 2340: the drag view is 156 px,
    // so (1080 + 156 + 72) / (2340 - 156) = 1308 / 2184 ≈ 0.599, which is stored as 0.60.
    int dragViewHeight = (int) (52 * Resources.getSystem().getDisplayMetrics().density);
    return (float) (screenWidth + dragViewHeight + SlitteApp.getStatusBarHeight()) / (float) (screenHeight - dragViewHeight);
  }

  /**
   * Animates the handle between two levels over 200 ms. firstLevel true moves the handle to its
   * short width and end margin, brings the rounded view and its container down to their dimen
   * margins and sets the drag view to full scale. false plays the reverse and sets the drag view
   * to half scale. Exceptions are printed.
   */
  public void showDashAnimation(boolean firstLevel, boolean forceDashAnimation) {
    try {
      SlidingUpPanelLayout.PanelState currentPanelState = mParentView.getPanelState();

      // While the panel is collapsed or in NONINFOCENTER, a request for the level already shown is
      // skipped unless forceDashAnimation is set.
      if ((currentPanelState == SlidingUpPanelLayout.PanelState.COLLAPSED) || (currentPanelState == SlidingUpPanelLayout.PanelState.NONINFOCENTER)) {
        if ((sameAnimation == firstLevel) && (!forceDashAnimation)) return;
      }

      sameAnimation = firstLevel;
      dashAnimationStarted = true;

      // The top border has no background during the animation; the listener below gives it one 100
      // ms after the rounded-view margin animation ends.
      topBorderView.setBackground(null);
      ValueAnimator roundedHandleAlpha = ValueAnimator.ofFloat(1.0f, 0.0f);
      roundedHandleAlpha.setDuration(200);
      roundedHandleAlpha.addUpdateListener(valueAnimator -> {
        Float mainAlphaValue = (Float) valueAnimator.getAnimatedValue();

        rlRoundContainer.setAlpha(mainAlphaValue);
        cvHandle.setAlpha(mainAlphaValue);
      });

      ValueAnimator cvHandleAlpha = ValueAnimator.ofFloat(0.0f, 1.0f);
      cvHandleAlpha.setDuration(200);
      cvHandleAlpha.addUpdateListener(valueAnimator -> {
        Float mainAlphaValue = (Float) valueAnimator.getAnimatedValue();

        cvHandle.setAlpha(mainAlphaValue);
      });

      ValueAnimator cvHandleRotationAnimation = ValueAnimator.ofFloat(45.0f, 0.0f);
      cvHandleRotationAnimation.setDuration(200);
      cvHandleRotationAnimation.addUpdateListener(valueAnimator -> {
        float newRotationValue = (float) valueAnimator.getAnimatedValue();

        cvHandle.setRotation(newRotationValue);
      });

      int preDashAnimationRoundedHandleTopMargin = 0;
      int preDashAnimationRoundedHandleTopMarginEnd = 0;
      int preDashAnimationRoundedHandleMargin1 = 0;
      int preDashAnimationRoundedHandleMargin2 = 0;
      int preDashAnimationRoundedHandleWidth1 = 0;
      int preDashAnimationRoundedHandleWidth2 = 0;
      int preDashAnimationRoundedHandleHeight1 = 0;
      int preDashAnimationRoundedHandleHeight2 = 0;
      int preDashAnimationRoundedHandleTopMargin1 = 0;
      int preDashAnimationRoundedHandleTopMargin2 = 0;

      int preDashAnimationRoundedContainerTopMargin1 = 0;
      int preDashAnimationRoundedContainerTopMargin2 = 0;

      int preDashAnimationDragViewHeight = 0;

      float parentOffset1 = 0;
      float parentOffset2 = 0;

      Drawable endDragDrawable = null;
      if (firstLevel) {
        // reverse() on an animator that has not started plays it from its end value to its start,
        // so here roundedHandleAlpha runs from 0 to 1 and cvHandleAlpha from 1 to 0.
        roundedHandleAlpha.reverse();
        cvHandleAlpha.reverse();

        // reverse animation
        preDashAnimationRoundedHandleTopMarginEnd = (int) mActivity.getResources().getDimension(R.dimen.qrscanner_roundedview_topmargin);
        preDashAnimationRoundedHandleMargin1 = (int) mActivity.getResources().getDimension(R.dimen.qrscanner_cvhandle_leftmargin);
        preDashAnimationRoundedHandleWidth2 = (int) mActivity.getResources().getDimension(R.dimen.qrscanner_cvhandle_smallwidth);
        preDashAnimationRoundedHandleWidth1 = (int) mActivity.getResources().getDimension(R.dimen.qrscanner_cvhandle_largewidth);
        preDashAnimationRoundedHandleTopMargin1 = (int) mActivity.getResources().getDimension(R.dimen.qrscanner_cvhandle_topmargin_end);
        preDashAnimationRoundedHandleTopMargin2 = (int) mActivity.getResources().getDimension(R.dimen.qrscanner_cvhandle_topmargin_start);
        preDashAnimationRoundedHandleHeight2 = (int) mActivity.getResources().getDimension(R.dimen.qrscanner_cvhandle_smallhight);
        preDashAnimationRoundedHandleHeight1 = (int) mActivity.getResources().getDimension(R.dimen.qrscanner_cvhandle_largehight);

        preDashAnimationRoundedContainerTopMargin2 = (int) mActivity.getResources().getDimension(R.dimen.qrscanner_roundedcontainer_topmargin);

        parentOffset1 = 0.03f;
        parentOffset2 = 0.00f;

        preDashAnimationDragViewHeight = (int) mActivity.getResources().getDimension(R.dimen.qrscanner_dragview_height_short);
        int dragViewToHeight = (int) mActivity.getResources().getDimension(R.dimen.qrscanner_dragview_height_long);
        resizeDragView(true);

        endDragDrawable = null;
      } else {
        roundedHandleAlpha.start();
        cvHandleAlpha.start();

        // normal animation
        preDashAnimationRoundedHandleTopMargin = (int) mActivity.getResources().getDimension(R.dimen.qrscanner_roundedview_topmargin);
        preDashAnimationRoundedHandleMargin2 = (int) mActivity.getResources().getDimension(R.dimen.qrscanner_cvhandle_leftmargin);
        endDragDrawable = mActivity.getResources().getDrawable(R.drawable.scanner_dragview_background);
        preDashAnimationRoundedHandleWidth1 = (int) mActivity.getResources().getDimension(R.dimen.qrscanner_cvhandle_smallwidth);
        preDashAnimationRoundedHandleWidth2 = (int) mActivity.getResources().getDimension(R.dimen.qrscanner_cvhandle_largewidth);
        preDashAnimationRoundedHandleTopMargin2 = (int) mActivity.getResources().getDimension(R.dimen.qrscanner_cvhandle_topmargin_end);
        preDashAnimationRoundedHandleTopMargin1 = (int) mActivity.getResources().getDimension(R.dimen.qrscanner_cvhandle_topmargin_start);
        preDashAnimationRoundedHandleHeight1 = (int) mActivity.getResources().getDimension(R.dimen.qrscanner_cvhandle_smallhight);
        preDashAnimationRoundedHandleHeight2 = (int) mActivity.getResources().getDimension(R.dimen.qrscanner_cvhandle_largehight);

        preDashAnimationRoundedContainerTopMargin1 = (int) mActivity.getResources().getDimension(R.dimen.qrscanner_roundedcontainer_topmargin);

        parentOffset1 = 0.00f;
        parentOffset2 = 0.03f;

        preDashAnimationDragViewHeight = (int) mActivity.getResources().getDimension(R.dimen.qrscanner_dragview_height_short);
        int dragViewToHeight = (int) mActivity.getResources().getDimension(R.dimen.qrscanner_dragview_height_long);
        resizeDragView(false);
      }

      // These bounds give the rounded view's top margin 0 → roundedview_topmargin for the first
      // level and roundedview_topmargin → 0 otherwise.
      final int preDashAnimationRoundedHandleTopMarginOther = preDashAnimationRoundedHandleTopMargin;
      final int preDashAnimationRoundedHandleTopMarginEndOther = preDashAnimationRoundedHandleTopMarginEnd;

      final RelativeLayout.LayoutParams rlRoundedHandleAnimLayoutParams = (RelativeLayout.LayoutParams) vRounded.getLayoutParams();

      // Each Animation below rewrites a layout parameter on every frame and requests layout. For
      // example, interpolatedTime 0.5 between 0 and 30 px sets the margin to 15.
      Animation roundedHandleTopMarginAnim = new Animation() {
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
          rlRoundedHandleAnimLayoutParams.topMargin = preDashAnimationRoundedHandleTopMarginOther + (int) ((preDashAnimationRoundedHandleTopMarginEndOther - preDashAnimationRoundedHandleTopMarginOther) * interpolatedTime);
          vRounded.requestLayout();
        }
      };
      roundedHandleTopMarginAnim.setDuration(200);
      vRounded.startAnimation(roundedHandleTopMarginAnim);

      Drawable finalEndDragDrawable = endDragDrawable;

      roundedHandleTopMarginAnim.setAnimationListener(new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
          // Clears the started flag, then after 100 ms gives the border its end drawable: none for
          // the first level, the drag-view background otherwise.
          dashAnimationStarted = false;
          new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
              topBorderView.setBackground(finalEndDragDrawable);
            }
          }, 100);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
      });

      final RelativeLayout.LayoutParams rlRoundedContainerLayoutParams = (RelativeLayout.LayoutParams) rlRoundContainer.getLayoutParams();
      // The container's top margin goes 0 → roundedcontainer_topmargin for the first level and
      // back to 0 otherwise.
      final int preDashAnimationRoundedContainerTopMarginOther = preDashAnimationRoundedContainerTopMargin1;
      final int preDashAnimationRoundedContainerTopMargin2Other = preDashAnimationRoundedContainerTopMargin2;
      Animation roundedContainerTopMarginAnim = new Animation() {
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
          rlRoundedContainerLayoutParams.topMargin = preDashAnimationRoundedContainerTopMarginOther + (int) ((preDashAnimationRoundedContainerTopMargin2Other - preDashAnimationRoundedContainerTopMarginOther) * interpolatedTime);
          rlRoundContainer.requestLayout();
        }
      };
      roundedContainerTopMarginAnim.setDuration(200);
      rlRoundContainer.startAnimation(roundedContainerTopMarginAnim);

      final RelativeLayout.LayoutParams rlCvHandleLayoutParams = (RelativeLayout.LayoutParams) cvHandle.getLayoutParams();

      final int preDashAnimationRoundedHandleTopMargin1Other = preDashAnimationRoundedHandleTopMargin1;
      final int preDashAnimationRoundedHandleTopMargin2Other = preDashAnimationRoundedHandleTopMargin2;

      final int preDashAnimationRoundedHandleWidth1Other = preDashAnimationRoundedHandleWidth1;
      final int preDashAnimationRoundedHandleWidth2Other = preDashAnimationRoundedHandleWidth2;

      // The handle's margin runs from TopMargin2 to TopMargin1 and its width from Width1 to
      // Width2: start → end margin and large → small width for the first level, the reverse
      // otherwise.
      Animation cvHandleTopMarginAnim = new Animation() {
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
          rlCvHandleLayoutParams.topMargin = preDashAnimationRoundedHandleTopMargin2Other + (int) ((preDashAnimationRoundedHandleTopMargin1Other - preDashAnimationRoundedHandleTopMargin2Other) * interpolatedTime);
          rlCvHandleLayoutParams.width = preDashAnimationRoundedHandleWidth1Other + (int) ((preDashAnimationRoundedHandleWidth2Other - preDashAnimationRoundedHandleWidth1Other) * interpolatedTime);

          cvHandle.requestLayout();
        }
      };
      cvHandleTopMarginAnim.setDuration(200);
      cvHandle.startAnimation(cvHandleTopMarginAnim);

      SlidingUpPanelLayout.LayoutParams slidingPanelLayoutParams = (SlidingUpPanelLayout.LayoutParams) mMainView.getLayoutParams();
      final float parent1 = parentOffset1;
      final float parent2 = parentOffset2;
      Animation parentOffsetAnim = new Animation() {
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
        }
      };
      parentOffsetAnim.setDuration(200);
      mMainView.startAnimation(parentOffsetAnim);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Looks the button up again, resets it to the regular icon at 0.8 alpha and shows it only if the
   * current source supports flash. The constructor calls this before any source exists, so the
   * button starts hidden until startCameraSource or updatePreviewMargin calls this again.
   */
  private void configureFlashButton() {
    btnFlash = mMainView.findViewById(R.id.btnFlash);

    setFlashButtonIcon(Iconify.FAIconStyle.REGULAR);

    btnFlash.setAlpha(0.8f);
    btnFlash.setOnClickListener(this::btnFlash_OnClick);
    btnFlash.setVisibility(isFlashSupported() ? View.VISIBLE : View.GONE);
  }

  /**
   * Renders the font icon to a bitmap and tints it with SRC_ATOP. mutate() gives this drawable its
   * own state, so the tint does not reach other drawables that share it. Does nothing before
   * btnFlash is found.
   */
  private void setFlashButtonIcon(Iconify.FAIconStyle iconStyle) {
    if (btnFlash == null) {
      return;
    }

    Bitmap flashBitmap = SlitteApp.faIconAsBitmap("fa-lightbulb-on", false, iconStyle);

    Drawable flashDrawable = new BitmapDrawable(mActivity.getResources(), flashBitmap);
    flashDrawable.mutate();
    flashDrawable.setColorFilter(mActivity.getResources().getColor(R.color.bolt_inactive_color), PorterDuff.Mode.SRC_ATOP);
    btnFlash.setBackground(flashDrawable);
  }

  /**
   * The NO_PERMISSIONS flag marks the camera permission as missing and shows the notice, unless
   * the panel is collapsed. A location fix is then requested only on Android M or later with fine
   * location granted, Play services available and the API client connected; a recoverable Play
   * services error shows its dialog.
   */
  public void setSettings(Bundle settings) {
    if (settings == null) return;
    if (settings.getBoolean(NO_PERMISSIONS)) {
      hasCameraPermission = false;
      setHasPermission();
    }

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
      return;

    if (ContextCompat.checkSelfPermission(SlitteActivity.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      return;
    }

    int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mActivity);

    if (result != ConnectionResult.SUCCESS) {
      if (GooglePlayServicesUtil.isUserRecoverableError(result)) {
        Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(result, mActivity, BaseFragmentActivity.REQUEST_CODE_RECOVER_PLAY_SERVICES);
        if (errorDialog != null) {
          errorDialog.show();
        }
      }

      return;
    }

    if (!SlitteApp.isGoogleApiClientConnected()) {
      return;
    }

    // Takes one fix and stops updates. The coordinates are stored as strings in preferences, where
    // doSiteSearch and getNearSites read them.
    GPSManager.getINSTANCE().startLiveLocationData(location -> {
      geoLocation = new RequestGeoLocationCall.GeoLocation(location.getLatitude(), location.getLongitude(), location.getSpeed());
      Preferences.setPreference(SlitteApp.getAppContext(), "PREF_LOCATION_LONG", String.valueOf(location.getLongitude()));
      Preferences.setPreference(SlitteApp.getAppContext(), "PREF_LOCATION_LAT", String.valueOf(location.getLatitude()));

      GPSManager.getINSTANCE().stopLiveLocationData();
    });
  }

  public void showHideOverlay(boolean show) {
    if (rlCameraOverlay == null) {
      return;
    }

    // Without camera permission the overlay keeps whatever visibility setHasPermission gave it.
    if (hasCameraPermission) {
      rlCameraOverlay.setVisibility(show ? View.VISIBLE : View.GONE);
    }

  }

  /**
   * Looks up the views, wires the search, panel and camera listeners, measures the screen and
   * sizes the camera overlay, QR frame and controls. The constructor runs it before the other
   * setup steps, which rely on these fields.
   */
  @SuppressLint("ClickableViewAccessibility")
  private void configureDialogStyle() {
    tvNoResults = mMainView.findViewById(R.id.tvNoResults);
    flCameraPreview = mMainView.findViewById(R.id.flCameraPreview);
    tvNoPermissions = mMainView.findViewById(R.id.tvNoPermissions);
    flCameraPreviewHolder = mMainView.findViewById(R.id.flCameraPreviewHolder);
    llCameraControls = mMainView.findViewById(R.id.llCameraControls);

    rlCameraOverlay = mMainView.findViewById(R.id.rlCameraOverlay);
    rlCameraOverlay.setPivotX(rlCameraOverlay.getMeasuredWidth());
    rlCameraOverlay.setPivotY(rlCameraOverlay.getMeasuredHeight());

    llHandle = mMainView.findViewById(R.id.llHandle);
    llHandle.setOnClickListener(this::llHandle_OnClick);
    llHandle.setOnTouchListener(this::llHandle_OnTouch);

    ivQRRounded = mMainView.findViewById(R.id.ivQRRounded);

    rlMagnifier = mMainView.findViewById(R.id.rlMargnifier);

    rlScannerContent = mMainView.findViewById(R.id.rlScannerContent);

    vTouchDrag = mMainView.findViewById(R.id.vTouchDrag);
    // The touch strip is raised to Z 100 so it sits above its siblings. It is the panel's drag
    // view, and a click on it is handled like a handle click.
    vTouchDrag.setZ(100f);
    vTouchDrag.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        llHandle_OnClick(v);
      }
    });
    mParentView.setDragView(vTouchDrag);

    vRounded = mMainView.findViewById(R.id.vRounded);

    rlRoundContainer = mMainView.findViewById(R.id.rlRoundContainer);

    if (mParentView != null)
      mParentView.setRoundedView(vRounded);

    vRounded.setOnTouchListener(this::llHandle_OnTouch);
    vRounded.setOnClickListener(this::llHandle_OnClick);

    topBorderView = mMainView.findViewById(R.id.topBorder);


    cvHandle = mMainView.findViewById(R.id.cvHandle);


    imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

    llIcons = mMainView.findViewById(R.id.llIcons);
    Button btnClearSearch = mMainLayout.findViewById(R.id.btnClearSearch);

    Bitmap searchClearBitmap = SlitteApp.faIconAsBitmap("fa-times-circle", false, Iconify.FAIconStyle.REGULAR);

    Drawable searchClearDrawable = new BitmapDrawable(mActivity.getResources(), searchClearBitmap);
    searchClearDrawable.mutate();
    searchClearDrawable.setColorFilter(mActivity.getResources().getColor(R.color.site_search_input_color), PorterDuff.Mode.SRC_ATOP);
    btnClearSearch.setBackground(searchClearDrawable);

    etSearchInput = mMainView.findViewById(R.id.searchInput);
    etSearchInput.setImeOptions(EditorInfo.IME_ACTION_DONE);

    etSearchInput.setOnEditorActionListener((view, actionId, keyEvent) -> {
      if (actionId == EditorInfo.IME_ACTION_SEARCH) {
        // The search action runs only when the text differs, ignoring case, from the last query
        // and has at least 2 characters, while the text watcher already searches from 1 character.
        if (searchQuery == null || !searchQuery.equalsIgnoreCase(etSearchInput.getText().toString())) {
          searchQuery = etSearchInput.getText().toString();

          if (searchQuery.length() > 1) {
            doSiteSearch(searchQuery, 0);
          }
        }

        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        return true;
      } else if (actionId == EditorInfo.IME_ACTION_DONE) {
        // Done expands the panel, drops focus and hides the keyboard 200 ms later.
        mParentView.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        etSearchInput.clearFocus();
        new Handler().postDelayed(() -> {
          imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }, 200);

        return true;
      }

      return false;
    });

    etSearchInput.setOnFocusChangeListener((view, hasFocus) -> {
      if (!hasFocus) return;
      // Moving into SEARCH is posted instead of run inside the focus callback.
      new Handler().postDelayed(() -> {
        mParentView.setPanelState(SlidingUpPanelLayout.PanelState.SEARCH);
      }, 0);
    });

    etSearchInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        Log.d("etSearchInput", "start: " + start + ", before: " + count + ", count:" + after);

        // Fires on deletions whose replacement is shorter than 3 characters. Example: backspace
        // over "abc" gives count 1 and after 0, so pending calls are cancelled and the lists
        // cleared; afterTextChanged then searches "ab" from page 0.
        if ((count > after) && (after < 3)) {

          showHideWaitCursor(false);

          if (mOkSiteSearchClient != null) {
            mOkSiteSearchClient.dispatcher().cancelAll();
          }

          if (siteSearchAdapter != null) {
            siteSearchAdapter.clearSearchList();
          }

          if (siteSearchCheckBoxes != null) {
            siteSearchCheckBoxes.clear();
          }

          etSearchInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
          imm.restartInput(etSearchInput);
        }
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        String text = s.toString();

        // An empty box drops to nearby mode: results cleared, nearby page 0 loaded, clear button
        // hidden and the key set back to Done.
        if (text.length() <= 0) {
          clearSearchResults();
          getNearSites(0);
          btnClearSearch.setVisibility(View.GONE);
          etSearchInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
          tvNoResults.setVisibility(View.GONE);

          imm.restartInput(etSearchInput);
          return;
        }

        // Each edit starts a page-0 search, and doSiteSearch cancels the call that was still
        // pending.
        doSiteSearch(text, 0);
        btnClearSearch.setVisibility(View.VISIBLE);

        // A change to imeOptions shows on the keyboard only after restartInput, so it runs only
        // when the action really changes.
        if (etSearchInput.getImeOptions() != EditorInfo.IME_ACTION_SEARCH) {
          etSearchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
          imm.restartInput(etSearchInput);
        }
      }
    });

    // Opens search mode, then 300 ms later makes the field focusable, forces the soft keyboard and
    // takes focus.
    etSearchInput.setOnClickListener(view -> {
      mParentView.setPanelState(SlidingUpPanelLayout.PanelState.SEARCH);

      new Handler(Looper.getMainLooper()).postDelayed(() -> {
        updateSearchEditTextFocus(true);

        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        etSearchInput.requestFocus();
      }, 300);
    });

    btnClearSearch.setOnClickListener(view -> {
      clearSearchResults();
      etSearchInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
      imm.restartInput(etSearchInput);
    });

    siteSearchAdapter = new SiteSearchAdapter(mActivity, R.id.lvSiteSearch, new ArrayList<>());
    siteSearchAdapter.setHasStableIds(true);
    rvSiteSearch = mMainLayout.findViewById(R.id.lvSiteSearch);
    rvSiteSearch.setAdapter(siteSearchAdapter);
    rvSiteSearch.setLayoutManager(new LinearLayoutManager(mActivity));
    rvSiteSearch.setOnTouchListener((view, event) -> rvSiteSearch_OnTouch(view, event));

    // The scroll listener reads this manager, the one left installed after the earlier
    // setLayoutManager call.
    final LinearLayoutManager mLayoutManager = new LinearLayoutManager(mActivity);
    rvSiteSearch.setLayoutManager(mLayoutManager);

    rvSiteSearch.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrolled(@NotNull RecyclerView recyclerView, int dx, int dy) {
        // Only downward scrolls page. Example: with 20 items, 8 on screen and the first at 12, 12
        // + 8 ≥ 20, so the gate closes, skipIndex becomes 20 and the next page loads, as nearby
        // sites when the box is empty and as a search otherwise.
        if (dy > 0) {
          visibleItemCount = mLayoutManager.getChildCount();
          totalItemCount = mLayoutManager.getItemCount();
          pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();

          if (loading) {
            if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
              if (hasMoreResults) {
                loading = false;

                skipIndex += 20;

                if (etSearchInput.getText().length() <= 0) {
                  getNearSites(skipIndex);
                } else {
                  doSiteSearch(etSearchInput.getText().toString(), skipIndex);
                }
              }

            }

          }

        }
      }
    });

    rlScannerContent.setOnClickListener(this::mainLayoutQR_OnClick);

    btnFlash = mMainView.findViewById(R.id.btnFlash);

    zoomSeekBar = mMainView.findViewById(R.id.camera_zoom_sb);
    zoomSeekBar.setProgress(0);
    zoomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress drives only the camera1 source; with camera2 or no source running the change is
        // ignored.
        if (mCameraSource == null){
          return;
        }
        Log.d("Seekbar", "progress: " + progress);
        mCameraSource.seekBarZoom(progress);
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {

      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {

      }
    });


    searchIcon = mMainView.findViewById(R.id.search_icon);
    qrIcon = mMainView.findViewById(R.id.qr_icon);

    ImageView ivSearch = mMainView.findViewById(R.id.ivSearch);

    Bitmap qrBitmap = SlitteActivity.getInstance().iconAsBitmap("ts_qr_code", false, false, false);
    Drawable qrDrawable = new BitmapDrawable(mActivity.getResources(), qrBitmap);
    qrDrawable.mutate();
    qrDrawable.setColorFilter(mActivity.getResources().getColor(R.color.account_grey), PorterDuff.Mode.SRC_ATOP);
    qrIcon.setImageDrawable(qrDrawable);

    Bitmap searchBitmap = SlitteActivity.getInstance().iconAsBitmap("fa-circle", false, false, true);
    Drawable searchDrawable = new BitmapDrawable(mActivity.getResources(), searchBitmap);
    searchDrawable.mutate();
    searchDrawable.setColorFilter(mActivity.getResources().getColor(R.color.account_grey), PorterDuff.Mode.SRC_ATOP);
    searchIcon.setImageDrawable(searchDrawable);

    Bitmap magnifierBitmap = SlitteActivity.getInstance().iconAsBitmap("fa-search", false, false, true);
    Drawable magnifierDrawable = new BitmapDrawable(mActivity.getResources(), magnifierBitmap);
    magnifierDrawable.mutate();
    magnifierDrawable.setColorFilter(mActivity.getResources().getColor(R.color.site_search_input_color), PorterDuff.Mode.SRC_ATOP);
    ivSearch.setImageDrawable(magnifierDrawable);

    displayMetrics = new DisplayMetrics();

    mActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    Point size = new Point();
    mActivity.getWindowManager().getDefaultDisplay().getSize(size);
    screenHeight = size.y;
    screenWidth = size.x;
    // the open panel stands where setMainAlpha shows the camera state
    mParentView.setExpandedOffset(new BigDecimal(cameraThreshold()).setScale(2, RoundingMode.HALF_UP).floatValue());

    blackGradient = mMainView.findViewById(R.id.blackGradient);
    boolean hasNavigationBar = SlitteApp.hasNavigationBar(mActivity);
    float scaleFactor = Resources.getSystem().getDisplayMetrics().density;
    // Runs once, after the first layout, when llHandle and vQrFrame (assigned further down) have
    // heights. Example: width 1080, handle + input 300, frame 540, density 3 gives (780/2) - 270 -
    // 45 + 300 = 375 px top margin.
    rlCameraOverlay.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        rlCameraOverlay.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        RelativeLayout.LayoutParams cameraOverlayLayoutParams = (RelativeLayout.LayoutParams) rlCameraOverlay.getLayoutParams();

        View searchTextView = mMainLayout.findViewById(R.id.searchInput);
        int handleViewHeight = llHandle.getHeight() + searchTextView.getHeight();
        int cameraOverlayTopMarginMod = (int) (15 * Resources.getSystem().getDisplayMetrics().density);
        int cameraOverlayTopMargin = (int) ((float) (screenWidth - handleViewHeight) / 2.0f - vQrFrame.getHeight() / 2.0f - cameraOverlayTopMarginMod + handleViewHeight);

        cameraOverlayLayoutParams.topMargin = cameraOverlayTopMargin;

      }
    });

    // The preview starts at a 4:3 portrait size; updatePreviewMargin(1.3333) places it before it
    // is added to the holder.
    mPreview = new CameraSourcePreview(mActivity);
    mPreview.setOnTouchListener(CameraPreviewTouchListener);
    previewLayoutParams = new FrameLayout.LayoutParams(screenWidth, (int) (screenWidth * 1.3333f));
    updatePreviewMargin(1.3333f);
    flCameraPreviewHolder.addView(mPreview, previewLayoutParams);

    rlChaynsLoading = mMainView.findViewById(R.id.rlChaynsLoading);

    ImageView whiteBow = mMainView.findViewById(R.id.whiteBow);

    // Relative rotate animation
    final RotateAnimation rotate = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF,
        0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);

    // The bow spins one turn per second, at constant speed, without end.
    rotate.setDuration(1000);
    rotate.setRepeatCount(Animation.INFINITE);
    rotate.setInterpolator(new LinearInterpolator());

    ImageView tobitLogo = mMainView.findViewById(R.id.ivAnimatedLogo);
    AssetStreamLoader loader = new AssetStreamLoader(mActivity, "ticon_animated_200.png");
    tobitLogo.setImageDrawable(new APNGDrawable(loader));

    RelativeLayout.LayoutParams tobitLogoLayoutParams = (RelativeLayout.LayoutParams) tobitLogo.getLayoutParams();
    // The animated logo is a square a quarter of the screen width, 270 px at 1080.
    tobitLogoLayoutParams.width = (int) (screenWidth / 4f);
    tobitLogoLayoutParams.height = (int) (screenWidth / 4f);

    tobitLogo.requestLayout();

    vQrFrame = mMainView.findViewById(R.id.vQrFrame);

    RelativeLayout.LayoutParams qrFrameLayoutParams = (RelativeLayout.LayoutParams) vQrFrame.getLayoutParams();
    // The QR frame is a square half the screen width, 540 px at 1080; the overlay margin above
    // depends on its height.
    qrFrameLayoutParams.width = (int) (screenWidth / 2f);
    qrFrameLayoutParams.height = (int) (screenWidth / 2f);
    vQrFrame.requestLayout();

    LinearLayout.LayoutParams btnFlashParams = (LinearLayout.LayoutParams) btnFlash.getLayoutParams();
    LinearLayout.LayoutParams zoomSeekBarParams = (LinearLayout.LayoutParams) zoomSeekBar.getLayoutParams();

    LinearLayout rlControls = mMainView.findViewById(R.id.rlControls);
    RelativeLayout.LayoutParams rlControlsParams = (RelativeLayout.LayoutParams) rlControls.getLayoutParams();
    // Centres the controls column in the right quarter of the screen. For example, width 1080 and
    // a 144 px column give 135 - 72 = 63 px.
    int controlsMargin = (int) (((float) screenWidth / 8f) - (rlControlsParams.width / 2f));
    rlControlsParams.setMarginEnd(controlsMargin);
    rlControlsParams.rightMargin = controlsMargin;
    rlControlsParams.height = (int) (screenWidth / 2f);

    int offsetBuffer = (int) ((15) * (Resources.getSystem().getDisplayMetrics().density));

    // Example with width 1080, flash 120 px and density 3: 540 - 120 + 45 = 465 px, and with a 60
    // px bar the top margin is (465 - 60) / 2 = 202.
    float seekBarWidth = ((screenWidth / 2f) - (float) btnFlashParams.height) + offsetBuffer;

    // Turned -90° about its centre, the bar stands from the column's top down to the flash button at the column's
    // foot; its last 15 dp (end padding) lie under the button.
    zoomSeekBarParams.width = (int) seekBarWidth;
    zoomSeekBarParams.topMargin = (int) ((seekBarWidth - zoomSeekBarParams.height) / 2f);
    zoomSeekBar.requestLayout();

    // Pushes the flash button to the column's foot. With the figures above: 540 - 120 - 202 - 60 =
    // 158 px.
    btnFlashParams.topMargin = rlControlsParams.height - btnFlashParams.height - zoomSeekBarParams.topMargin - zoomSeekBarParams.height;
    rlControls.requestLayout();

    whiteBow.startAnimation(rotate);
  }

  /**
   * The pivot sits at the layout height, so scaling keeps the bottom edge fixed: expand gives full
   * height, and anything else gives half.
   */
  public void resizeDragView(boolean expand) {

    if (vTouchDrag != null) {
      LinearLayout.LayoutParams vTouchDragLayoutParams = (LinearLayout.LayoutParams) vTouchDrag.getLayoutParams();
      vTouchDrag.setPivotY(vTouchDragLayoutParams.height);

      if (expand) {
        vTouchDrag.setScaleY(1.0f);
      } else {
        vTouchDrag.setScaleY(0.5f);
      }

    }

  }

  private void showHideWaitCursor(boolean show) {
    if (rlChaynsLoading == null) {
      return;
    }

    // Posting to the view lets the OkHttp callbacks, which run off the UI thread, call this
    // method.
    rlChaynsLoading.post(() -> rlChaynsLoading.setVisibility(show ? View.VISIBLE : View.GONE));
  }

  /**
   * updateSearchEditTextFocus(true) is called by the search field's click handler before it
   * requests focus.
   */
  public void updateSearchEditTextFocus(boolean hasFocus) {
    if (etSearchInput == null) return;

    etSearchInput.setFocusable(hasFocus);
    etSearchInput.setFocusableInTouchMode(hasFocus);
  }

  /**
   * Colours the settings button with the dialog-button colour derived from the site view's colour
   * when that view is visible; a parse failure is printed and the default stays. Otherwise, when
   * SlitteApp's app-type check holds, the default scheme colour is used.
   */
  private void configureBtnClose() {
    Button btnClose = mMainView.findViewById(R.id.btGoSettings);
    btnClose.setOnClickListener(this::btnClose_OnClick);

    int baseDialogButtonColor = ColorManager.getINSTANCE().getDialogButtonBackgroundActive();

    if (SlitteActivity.getInstance().isChaynsSiteViewVisible()) {
      try {
        baseDialogButtonColor = new ColorManager(Color.parseColor(SlitteActivity.getInstance().getChaynsSiteViewColor()), ColorManager.MODE.LIGHT).getDialogButtonBackgroundActive();
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else if (SlitteApp.isChaynsApp()) {
      baseDialogButtonColor = SlitteApp.getDefaultColorSchemeColor();
    }

    btnClose.setBackgroundResource(R.drawable.rounded_corner);
    GradientDrawable gradientDrawableBtnClose = (GradientDrawable) btnClose.getBackground();
    gradientDrawableBtnClose.setColor(baseDialogButtonColor);
  }

  /**
   * Opens the system app-details screen for this package, where the user can grant the denied
   * permission.
   */
  private void btnClose_OnClick(View view) {
    Intent intent = new Intent();
    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    Uri uri = Uri.fromParts("package", mActivity.getPackageName(), null);
    intent.setData(uri);
    mActivity.startActivity(intent);
  }

  public void llHandle_OnClick(View view) {
    if (mParentView == null)
      return;

    // Posting runs the panel's click handling after the current touch dispatch finishes.
    new Handler().postDelayed(() -> {
      mParentView.handleClick();
    }, 0);
  }

  public boolean llHandle_OnTouch(View view, MotionEvent event) {
    final int action = event.getAction();
    final float y = event.getY();
    final float yDiff = y - mInitialMotionY;

    switch (action) {
      case MotionEvent.ACTION_DOWN:
        mInitialMotionY = y;
        break;

      case MotionEvent.ACTION_UP:

        // A release more than 100 px below the press steps the panel down one level, SEARCH →
        // EXPANDED → COLLAPSED, and hides the keyboard 200 ms later. Returning false leaves the
        // click listener working.
        if (yDiff > 100f) {
          if (mParentView.getPanelState() == SlidingUpPanelLayout.PanelState.SEARCH) {
            mParentView.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
          } else if (mParentView.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            mParentView.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
          }

          new Handler().postDelayed(() -> {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
          }, 200);
        }

        mInitialMotionY = 0f;

        break;
    }

    return false;
  }

  /**
   * Toggles the torch on each source that exists and supports it. mIsFlashActive flips only when
   * activate/deactivate reports success. When on, the button gets the solid icon at full alpha;
   * when off, the regular icon at 0.5 alpha. Without camera permission nothing happens, and errors
   * are logged.
   */
  private void btnFlash_OnClick(View view) {
    try {
      if (!hasCameraPermission)
        return;

      if ((mCameraSource != null) && mCameraSource.isFlashSupported()) {
        if (mIsFlashActive) {
          if (mCameraSource.deactivateFlash())
            mIsFlashActive = false;
        } else {
          if (mCameraSource.activateFlash())
            mIsFlashActive = true;
        }
      }

      if ((mCamera2Source != null) && mCamera2Source.isFlashSupported()) {
        if (mIsFlashActive) {
          if (mCamera2Source.deactivateFlash())
            mIsFlashActive = false;
        } else {
          if (mCamera2Source.activateFlash())
            mIsFlashActive = true;
        }
      }

      if (mIsFlashActive) {
        setFlashButtonIcon(Iconify.FAIconStyle.SOLID);
        btnFlash.setAlpha(1f);
      } else {
        setFlashButtonIcon(Iconify.FAIconStyle.REGULAR);
        btnFlash.setAlpha(0.5f);
      }
    } catch (Exception e) {
      Log.e(TAG, e, "Failed to toggle flash");
    }
  }

  /**
   * Hides the keyboard while the list is touched or scrolled; returning false leaves scrolling to
   * the list.
   */
  private boolean rvSiteSearch_OnTouch(View view, MotionEvent event) {
    final int action = event.getAction();

    switch (action) {
      case MotionEvent.ACTION_DOWN:
      case MotionEvent.ACTION_MOVE:
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    return false;
  }


  private void mainLayoutQR_OnClick(View view) {

    // Only with an empty box and no search hits does a tap on the scanner area expand the panel;
    // the keyboard is hidden 200 ms later.
    if (TextUtils.isEmpty(etSearchInput.getText()) && siteSearchCheckBoxes.isEmpty()) {
      mParentView.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
      new Handler().postDelayed(() -> {
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
      }, 200);
    }

  }

  /**
   * A null value becomes an empty string. The result Intent carries the code and any location fix,
   * and is set with QRScannerDialog.REQUEST_IMAGE_CAPTURE as the result code.
   */
  private void setScanResult(String scanResult) {
    if (scanResult == null)
      scanResult = "";

    Log.v(TAG, "SetScanResult", new LogData().add("rawResult", scanResult));

    Bundle bundle = new Bundle();
    bundle.putString("INTENT_QR_CODE_RESULT", scanResult);
    bundle.putSerializable("INTENT_QR_GEO_LATITUDE", geoLocation);
    Intent result = new Intent();
    result.putExtras(bundle);
    mActivity.setResult(QRScannerDialog.REQUEST_IMAGE_CAPTURE, result);

    sameAnimation = true;

    // On the main looper, the success animation plays in the rounded QR view with a 200 ms
    // vibration that does not repeat. When the animation ends the camera stops and SlitteActivity
    // receives the result.
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        AssetStreamLoader loader = new AssetStreamLoader(mActivity, "success_anim.png");
        APNGDrawable successAnimation = new APNGDrawable(loader);
        successAnimation.registerAnimationCallback(new Animatable2Compat.AnimationCallback() {
          @Override
          public void onAnimationEnd(Drawable drawable) {
            stopCamera();
            if (mActivity instanceof SlitteActivity) {
              ((SlitteActivity) mActivity).sendQRScannerResult(result);
            }

            super.onAnimationEnd(drawable);
          }
        });

        ivQRRounded.setImageDrawable(successAnimation);
        ivQRRounded.setAlpha(1f);

        try {
          Vibrator vibrator = (Vibrator) SlitteApp.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
          vibrator.vibrate(new long[]{0, 200}, -1);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });
  }

  private void setHasPermission() {
    // Does nothing while the panel is collapsed. Otherwise, without camera permission, it shows
    // the white no-camera notice on black and hides the overlay.
    if (mParentView.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) return;

    mNoPermissionsLayout.setVisibility(hasCameraPermission ? View.GONE : View.VISIBLE);
    if (!hasCameraPermission) {
      tvNoPermissions.setText(mActivity.getResources().getString(R.string.no_camera_permissions));
      tvNoPermissions.setTextColor(Color.WHITE);
    }
    mMainView.findViewById(R.id.mainLayoutBackground).setBackgroundColor(!hasCameraPermission ? Color.BLACK : Color.WHITE);
    rlCameraOverlay.setVisibility(!hasCameraPermission ? View.INVISIBLE : View.VISIBLE);
  }

  /**
   * Takes only the first detected item. Example: A is reported and sent, and further A frames are
   * dropped. One second later A is cleared, unless B was reported in the meantime, in which case
   * that timer sees the mismatch and keeps B.
   */
  private void handleDetections(@NonNull Detector.Detections<Barcode> detections) {
    try {
      SparseArray<Barcode> barcodeItems = detections.getDetectedItems();

      if (barcodeItems.size() < 1)
        return;

      Barcode barcode = barcodeItems.valueAt(0);

      if (barcode.rawValue.equals(mLastDetectedBarcodeValue))
        return;

      // The Handler is created inside runOnUiThread, so the one-second clear runs on the main
      // looper whatever thread delivered the detection.
      SlitteActivity.getInstance().runOnUiThread(() -> {
        new Handler().postDelayed(() -> {
          // clear last barcode value to allow same barcode again
          if (!barcode.rawValue.equals(mLastDetectedBarcodeValue))
            return;

          mLastDetectedBarcodeValue = "";
        }, 1000);
      });

      // The value is recorded before setScanResult, so frames that arrive during the success
      // animation are dropped.
      mLastDetectedBarcodeValue = barcode.rawValue;
      setScanResult(barcode.rawValue);

      Log.d(TAG, "Barcode detected", new LogData().add("barcode", barcode.rawValue));
    } catch (Exception e) {
      Log.d(TAG, e, "Failed to handle result");
    }
  }

  /**
   * Firebase counterpart of the method above, with the same one-second repeat filter and the same
   * state.
   */
  private void handleDetections(@NonNull FirebaseVisionBarcode barcode) {
    try {
      if (barcode.getRawValue().equals(mLastDetectedBarcodeValue))
        return;

      SlitteActivity.getInstance().runOnUiThread(() -> {
        new Handler().postDelayed(() -> {
          // clear last barcode value to allow same barcode again
          if (!barcode.getRawValue().equals(mLastDetectedBarcodeValue))
            return;

          mLastDetectedBarcodeValue = "";
        }, 1000);
      });

      mLastDetectedBarcodeValue = barcode.getRawValue();
      setScanResult(barcode.getRawValue());

      Log.d(TAG, "Barcode detected", new LogData().add("barcode", barcode.getRawValue()));
    } catch (Exception e) {
      Log.d(TAG, e, "Failed to handle result");
    }
  }

  /**
   * One argument sets both "asked" flags. The view is reset to the normal camera look: no notice,
   * white background, overlay visible.
   */
  public void setPermissionsAsked(boolean cameraPermissionAsked) {
    this.cameraPermissionAsked = cameraPermissionAsked;
    this.locationPermissionAsked = cameraPermissionAsked;

    mNoPermissionsLayout.setVisibility(View.GONE);
    mMainView.findViewById(R.id.mainLayoutBackground).setBackgroundColor(Color.WHITE);
    rlCameraOverlay.setVisibility(View.VISIBLE);
  }

  /**
   * Runs only until an answer has been recorded. A denial shows the notice and registers this
   * callback with PermissionManager again after 400 ms. A grant takes one fix, stores it and loads
   * the first nearby page.
   */
  private void checkLocationPermission() {
    if (locationPermissionAsked)
      return;

    PermissionManager.checkCustomPermission(mActivity, PermissionManager.PERMISSIONS.LOCATION, new IValueCallback<PermissionManager.PermissionStatus>() {
      @Override
      public void callback(PermissionManager.PermissionStatus permissionStatus) {
        if (permissionStatus == PermissionManager.PermissionStatus.ASKED)
          return;

        locationPermissionAsked = true;

        if (permissionStatus != PermissionManager.PermissionStatus.GRANTED) {
          hasLocationPermission = false;
          showNoLocationPermission();

          IValueCallback self = this;

          new Handler().postDelayed(() -> {
            PermissionManager.putCustomCallback(PermissionManager.PERMISSIONS.LOCATION, self);
          }, 400);

          return;
        }

        GPSManager.getINSTANCE().startLiveLocationData(location -> {
          geoLocation = new RequestGeoLocationCall.GeoLocation(location.getLatitude(), location.getLongitude(), location.getSpeed());
          Preferences.setPreference(SlitteApp.getAppContext(), "PREF_LOCATION_LONG", String.valueOf(location.getLongitude()));
          Preferences.setPreference(SlitteApp.getAppContext(), "PREF_LOCATION_LAT", String.valueOf(location.getLatitude()));

          GPSManager.getINSTANCE().stopLiveLocationData();
          hasLocationPermission = true;

          rvSiteSearch.setVisibility(View.VISIBLE);

          getNearSites(0);
        });
      }
    });
  }

  /**
   * Acts only after a denial, and only in SEARCH mode. It shows the no-location text and clears
   * both stored coordinates, so later searches omit distance and getNearSites returns before
   * sending.
   */
  private void showNoLocationPermission() {
    if ((locationPermissionAsked) && (!hasLocationPermission)) {
      mActivity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (mParentView.getPanelState() == SlidingUpPanelLayout.PanelState.SEARCH) {
            tvNoPermissions.setText(mActivity.getResources().getString(R.string.no_loction_permissions));
            tvNoPermissions.setTextColor(Color.BLACK);
            mNoPermissionsLayout.setVisibility(View.VISIBLE);
            rlCameraOverlay.setVisibility(View.GONE);
            Preferences.setPreference(SlitteApp.getAppContext(), "PREF_LOCATION_LONG", null);
            Preferences.setPreference(SlitteApp.getAppContext(), "PREF_LOCATION_LAT", null);
          }
        }
      });
    }
  }

  /**
   * Stops when Play services are missing. hiddenCamera runs the scanner invisibly with a red QR
   * badge and stops it after 2 s if still hidden; otherwise the badge is tinted. An already
   * started camera is not rebuilt. Without a recorded grant, the permission is requested once, and
   * the camera starts in the callback.
   */
  public void startCamera(boolean hiddenCamera) {
    if (!checkGooglePlayAvailability()) {
      return;
    }

    this.hiddenCamera = hiddenCamera;
    if (this.hiddenCamera) {
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          mMainView.findViewById(R.id.mainLayoutBackground).setBackgroundColor(Color.WHITE);
          flCameraPreview.setAlpha(0f);
        }
      });

      colorRoundedQR(false);

      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          if (QRScannerSlidingDialog.this.hiddenCamera) {
            stopCamera();
          }
        }
      }, 2000);
    } else {
      colorRoundedQR(true);
    }

    // Switching between hidden and visible on a running camera only recolours the badge and
    // changes the hidden flag; the source is not rebuilt.
    if (cameraStarted) return;

    if (hasCameraPermission) {
      if (forcedCameraSource == null) {
        useCamera2 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
      } else {
        useCamera2 = (forcedCameraSource == 2);
      }

      if (usingFrontCamera) {
        createCameraSourceFront();
      } else {
        createCameraSourceBack();
      }

      mLastDetectedBarcodeValue = "";

      if (mActivity instanceof SlitteActivity) {
        tvNoResults.setVisibility(View.GONE);
        ((SlitteActivity) mActivity).setShowSlidingQRScanner(true);
      }

      mPreview.setVisibility(View.VISIBLE);
      cameraStarted = true;

      if (!this.hiddenCamera) blackGradient.setVisibility(View.VISIBLE);
    } else {
      // After an answer has been recorded, including through setPermissionsAsked, no new request
      // is made and the camera stays off.
      if (cameraPermissionAsked) {
        return;
      }

      PermissionManager.checkCustomPermission(mActivity, PermissionManager.PERMISSIONS.PHOTO, new IValueCallback<PermissionManager.PermissionStatus>() {
        @Override
        public void callback(PermissionManager.PermissionStatus permissionStatus) {

          // ASKED means the dialog is still open; only the later real answer continues.
          if (permissionStatus == PermissionManager.PermissionStatus.ASKED) {
            return;
          }

          cameraPermissionAsked = true;

          if (permissionStatus != PermissionManager.PermissionStatus.GRANTED) {
            hasCameraPermission = false;
            setHasPermission();

            IValueCallback self = this;

            new Handler().postDelayed(() -> {
              PermissionManager.putCustomCallback(PermissionManager.PERMISSIONS.PHOTO, self);
            }, 400);

            return;
          }

          hasCameraPermission = true;
          setHasPermission();

          if (forcedCameraSource == null) {
            useCamera2 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
          } else {
            useCamera2 = (forcedCameraSource == 2);
          }

          if (usingFrontCamera) {
            createCameraSourceFront();
          } else {
            createCameraSourceBack();
          }

          mLastDetectedBarcodeValue = "";

          if (mActivity instanceof SlitteActivity) {
            tvNoResults.setVisibility(View.GONE);
            ((SlitteActivity) mActivity).setShowSlidingQRScanner(true);
          }

          mPreview.setVisibility(View.VISIBLE);
          cameraStarted = true;

          if (!QRScannerSlidingDialog.this.hiddenCamera) blackGradient.setVisibility(View.VISIBLE);

        }
      });
    }


  }

  public FrameLayout getFlCameraPreview() {
    return flCameraPreview;
  }

  /**
   * Builds 8 rows of 10 dp pixels into llTobitLogo. A gap pixel is INVISIBLE, so it still takes up
   * its space. Only visible pixels, 28 in all, go into mTobitLogoImages for the animation.
   */
  private void prepareTobitLogoAnimation(Context context) {
    // Dynamic logo that builds the shape of tobit logo
    // Default size of each tobit pixel element

    int tobitLogoPixelDimen = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics()));

    for (int i = 0; i < 8; i++) {
      RelativeLayout tobitPixelLine = new RelativeLayout(context);
      LinearLayout.LayoutParams tobitPixelLineLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      tobitPixelLine.setLayoutParams(tobitPixelLineLayoutParams);

      LinearLayout tobitPixelLeft = new LinearLayout(context);
      tobitPixelLeft.setOrientation(LinearLayout.HORIZONTAL);
      tobitPixelLeft.setGravity(Gravity.START);
      RelativeLayout.LayoutParams tobitPixelLeftLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

      LinearLayout tobitPixelRight = new LinearLayout(context);
      tobitPixelRight.setOrientation(LinearLayout.HORIZONTAL);
      tobitPixelRight.setGravity(Gravity.END);
      RelativeLayout.LayoutParams tobitPixelRightLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      tobitPixelRightLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);

      switch (i) {

        case 0:
          for (int j = 0; j < 4; j++) {
            createTobitAnimationPixel(tobitPixelLeft, tobitLogoPixelDimen, false);
          }

          tobitPixelLine.addView(tobitPixelLeft, tobitPixelLeftLayoutParams);
          break;

        case 1:
          for (int j = 0; j < 3; j++) {
            createTobitAnimationPixel(tobitPixelLeft, tobitLogoPixelDimen, false);
          }
          for (int j = 0; j < 4; j++) {
            createTobitAnimationPixel(tobitPixelLeft, tobitLogoPixelDimen, true);
          }

          createTobitAnimationPixel(tobitPixelLeft, tobitLogoPixelDimen, false);
          tobitPixelLine.addView(tobitPixelLeft, tobitPixelLeftLayoutParams);
          break;
        case 2:
          for (int j = 0; j < 2; j++) {
            createTobitAnimationPixel(tobitPixelLeft, tobitLogoPixelDimen, false);
          }
          for (int j = 0; j < 4; j++) {
            createTobitAnimationPixel(tobitPixelLeft, tobitLogoPixelDimen, true);
          }
          for (int j = 0; j < 2; j++) {
            createTobitAnimationPixel(tobitPixelLeft, tobitLogoPixelDimen, false);
          }

          tobitPixelLine.addView(tobitPixelLeft, tobitPixelLeftLayoutParams);
          break;

        case 3:
          createTobitAnimationPixel(tobitPixelLeft, tobitLogoPixelDimen, false);
          for (int j = 0; j < 4; j++) {
            createTobitAnimationPixel(tobitPixelLeft, tobitLogoPixelDimen, true);
          }

          for (int j = 0; j < 3; j++) {
            createTobitAnimationPixel(tobitPixelLeft, tobitLogoPixelDimen, false);
          }
          tobitPixelLine.addView(tobitPixelLeft, tobitPixelLeftLayoutParams);
          break;

        case 4:
          for (int j = 0; j < 6; j++) {
            createTobitAnimationPixel(tobitPixelLeft, tobitLogoPixelDimen, true);
          }
          for (int j = 0; j < 2; j++) {
            createTobitAnimationPixel(tobitPixelLeft, tobitLogoPixelDimen, false);
          }

          tobitPixelLine.addView(tobitPixelLeft, tobitPixelLeftLayoutParams);
          break;

        case 5:
          for (int j = 0; j < 3; j++) {
            createTobitAnimationPixel(tobitPixelLeft, tobitLogoPixelDimen, true);
          }

          createTobitAnimationPixel(tobitPixelLeft, tobitLogoPixelDimen, false);

          for (int j = 0; j < 3; j++) {
            createTobitAnimationPixel(tobitPixelLeft, tobitLogoPixelDimen, true);
          }
          createTobitAnimationPixel(tobitPixelLeft, tobitLogoPixelDimen, false);

          tobitPixelLine.addView(tobitPixelLeft, tobitPixelLeftLayoutParams);
          break;

        case 6:
          for (int j = 0; j < 2; j++) {
            createTobitAnimationPixel(tobitPixelLeft, tobitLogoPixelDimen, true);
          }

          for (int j = 0; j < 3; j++) {
            createTobitAnimationPixel(tobitPixelLeft, tobitLogoPixelDimen, false);
          }
          tobitPixelLine.addView(tobitPixelLeft, tobitPixelLeftLayoutParams);
          break;


        case 7:
          createTobitAnimationPixel(tobitPixelLeft, tobitLogoPixelDimen, true);

          for (int j = 0; j < 5; j++) {
            createTobitAnimationPixel(tobitPixelLeft, tobitLogoPixelDimen, false);
          }
          tobitPixelLine.addView(tobitPixelLeft, tobitPixelLeftLayoutParams);
          break;

      }

      llTobitLogo.addView(tobitPixelLine);
    }
  }

  private float getRandomTobitIconAlpha() {
    // Random alpha value
    int alpha = mTobitIconAlphaRandom.nextInt(3) + 2;
    return (alpha % 2 == 0) ? 0.7f : 0.0f;
  }

  private void createTobitAnimationPixel(LinearLayout parentLayout, int tobitLogoPixelDimen, boolean isEmptyPixel) {
    // create animation pixels with default size and alpha

    ImageView tobitIconMiddle = new ImageView(parentLayout.getContext());

    tobitIconMiddle.setImageResource(R.drawable.tobit_pixel);
    tobitIconMiddle.setAdjustViewBounds(true);
    tobitIconMiddle.setMaxWidth(tobitLogoPixelDimen);
    tobitIconMiddle.setMaxHeight(tobitLogoPixelDimen);
    tobitIconMiddle.setVisibility(isEmptyPixel ? View.INVISIBLE : View.VISIBLE);

    if (!isEmptyPixel) {
      float alpha = getRandomTobitIconAlpha();

      tobitIconMiddle.setAlpha(alpha);
      mTobitLogoImages.add(tobitIconMiddle);
    }

    parentLayout.addView(tobitIconMiddle);
  }

  /**
   * Every 300 ms each visible pixel gets a 400 ms fade toward 0.7 or 0. nextInt(3) + 1 is even
   * only for 2, so 0.7 is picked one time in three. The finally block reschedules even if an
   * iteration throws.
   */
  private void startTobitLogoAnimation() {
    // Start animation for logo pixels

    if (mTobitLogoImages == null || mTobitLogoImages.size() <= 0)
      return;

    Random random = new Random();

    tobitLogoHandler = new Handler();
    new Runnable() {
      @Override
      public void run() {
        try {
          for (int i = 0; i < mTobitLogoImages.size(); i++) {
            ImageView imageView = mTobitLogoImages.get(i);
            int alpha = random.nextInt(3) + 1;
            float toAlpha = (alpha % 2 == 0) ? 0.7f : 0.0f;

            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(imageView, "alpha", imageView.getAlpha(), toAlpha);
            objectAnimator.setTarget(imageView);
            objectAnimator.setDuration(400);
            objectAnimator.start();
          }
        } finally {
          tobitLogoHandler.postDelayed(this, 300);
        }
      }
    }.run();
  }

  /**
   * Cancels and purges the timer when one is held; with a null timer it does nothing.
   */
  private void resetAutoCloseTimer() {
    if (mAutoCloseTimer == null)
      return;

    mAutoCloseTimer.cancel();
    mAutoCloseTimer.purge();
  }

  /**
   * Posted to the main looper so the drawable swap runs on the UI thread. Success uses the
   * status-bar colour at 0.3 alpha, failure the red badge colour at full alpha.
   */
  private void colorRoundedQR(boolean success) {

    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        float alpha = 0.3f;
        int baseColor = mActivity.getResources().getColor(R.color.chayn_app_statusbar_color);
        if (!success) {
          baseColor = mActivity.getResources().getColor(R.color.badge_red);
          alpha = 1f;
        }
        Drawable qrRoundedDrawable = mActivity.getResources().getDrawable(R.drawable.qr_icon_rounded);
        qrRoundedDrawable.mutate();
        qrRoundedDrawable.setColorFilter(baseColor, PorterDuff.Mode.SRC_ATOP);
        ivQRRounded.setAlpha(alpha);
        ivQRRounded.setImageDrawable(qrRoundedDrawable);
      }
    });
  }

  /**
   * Restores the normal badge and clears the hidden flag. Without camera permission it returns at
   * that point. Otherwise it releases the source and hands the host the scanner-off state, then
   * swaps in a fresh preview with the same listener and the last layout params. The finally block
   * always resets the repeat filter.
   */
  @SuppressLint("ClickableViewAccessibility")
  public void stopCamera() {
    resetAutoCloseTimer();

    try {
      colorRoundedQR(true);
      hiddenCamera = false;

      if (!hasCameraPermission)
        return;

      if (cameraStarted) {
        stopCameraSource();

        mPreview.setVisibility(View.INVISIBLE);

        if (mActivity instanceof SlitteActivity) {
          ((SlitteActivity) mActivity).startVideoBackground(false);
          ((SlitteActivity) mActivity).setShowSlidingQRScanner(false);
          ((SlitteActivity) mActivity).setShowSlidingQRScannerGyro(false);
        }

        flCameraPreviewHolder.removeView(mPreview);

        cameraStarted = false;
        blackGradient.setVisibility(View.INVISIBLE);

        zoomSeekBar.setProgress(0);

        mPreview = new CameraSourcePreview(mActivity);
        mPreview.setOnTouchListener(CameraPreviewTouchListener);
        flCameraPreviewHolder.addView(mPreview, previewLayoutParams);

        cameraStarted = false;
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      mLastDetectedBarcodeValue = "";
    }
  }

  /**
   * Cancels pending calls first. An empty query only clears the adapter. The query is trimmed and
   * encoded as a path segment. When both coordinates are stored, distance is added to the selected
   * fields with lat and lng parameters. skip and take complete the request, which is sent with the
   * web token.
   */
  private void doSiteSearch(String query, int skip) {
    mOkSiteSearchClient.dispatcher().cancelAll();
    mNoPermissionsLayout.setVisibility(View.GONE);
    if (TextUtils.isEmpty(query)) {
      if (siteSearchAdapter != null)
        siteSearchAdapter.clearSearchList();
      return;
    }
    String longiParam = "";
    String latParam = "";
    String params = "?select=LocationId,LocationName,SiteId,Timestamp,IsAdmin,UserIsKnown,LastLoginTime,Longitude,Latitude,IsFavourite";
    String lat = Preferences.getPreference(SlitteApp.getAppContext(), "PREF_LOCATION_LAT", null);
    String longi = Preferences.getPreference(SlitteApp.getAppContext(), "PREF_LOCATION_LONG", null);
    if ((lat != null) && (longi != null)) {
      params += ",distance";
      longiParam = "&lng=" + longi;
      latParam = "&lat=" + lat;
    }
    String path = System.getProperty("slitte.siteSearchUrl", "https://search.example/SiteSearchApi/location/search/") + Uri.encode(query.trim()) + "/" + params + latParam + longiParam + "&skip=" + skip + "&take=" + take;


    // Page 0 starts over: paging offset, result list and adapter are reset.
    if (skip == 0) {
      skipIndex = 0;
      siteSearchCheckBoxes = new ArrayList<>();
      siteSearchAdapter.clearSearchList();
    }

    showHideWaitCursor(true);
    tvNoResults.setVisibility(View.GONE);

    Request request = new Request.Builder().url(path).header("User-Agent", SlitteApp.getUserAgent()).header("Authorization", "Bearer " + LoginManager.getInstance().getWebToken()).header("Accept", "application/json").header("Content-Type", "application/json").header("Connection", "Keep-Alive").header("Keep-Alive", "timeout=" + 10).build();


    mOkSiteSearchClient.newCall(request).enqueue(mSearchRequestCallback);
    searchQuery = query;
  }

  /**
   * Posted to the UI thread because the search callbacks run on OkHttp threads.
   */
  private void showNoResults() {
    try {
      mActivity.runOnUiThread(() -> {
        String text = mActivity.getResources().getString(R.string.qrscanner_noresults);
        tvNoResults.setText(text);
        tvNoResults.setVisibility(View.VISIBLE);
      });
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Resets paging at once and clears the box and lists on the UI thread. Clearing text that was
   * present triggers the text watcher's empty branch, which loads nearby sites.
   */
  public void clearSearchResults() {
    skipIndex = 0;
    hasMoreResults = false;

    mActivity.runOnUiThread(() -> {
      if (etSearchInput != null) {
        etSearchInput.getText().clear();
      }

      if (siteSearchAdapter != null) {
        siteSearchAdapter.clearSearchList();
      }

      if (siteSearchCheckBoxes != null) {
        siteSearchCheckBoxes.clear();
      }

      if (!hasLocationPermission) {
        showNoLocationPermission();
      }

    });
  }

  /**
   * Checks coarse location, while setSettings checks fine location.
   */
  private boolean doesHaveLocationPermission() {
    return ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Cancels pending calls. Without permission it asks for it and stops. It also stops while search
   * hits are held or when no stored coordinates exist. Otherwise it requests nearby sites within
   * radius 5000, using the given skip and a take of 20.
   */
  private void getNearSites(int skip) {
    String params;
    String url;
    mOkSiteSearchClient.dispatcher().cancelAll();

    if (!doesHaveLocationPermission()) {
      checkLocationPermission();
      return;
    }

    mNoPermissionsLayout.setVisibility(View.GONE);

    if (siteSearchCheckBoxes.size() > 0) {
      return;
    }

    String lat = Preferences.getPreference(SlitteApp.getAppContext(), "PREF_LOCATION_LAT", null);
    String longi = Preferences.getPreference(SlitteApp.getAppContext(), "PREF_LOCATION_LONG", null);
    if ((lat != null) && (longi != null)) {
      params = "lat=" + lat + "&" + "longi=" + longi + "&";
      url = System.getProperty("slitte.siteNearbyUrl", "https://nearby.example/dataagg/v1.0/location/nearby?") + params + "radius=5000" + "&skip=" + skip + "&take=" + take;
    } else {
      return;
    }

    tvNoResults.setVisibility(View.GONE);

    Request request = new Request.Builder().url(url).header("User-Agent", SlitteApp.getUserAgent()).header("Authorization", "Bearer " + LoginManager.getInstance().getWebToken()).header("Accept", "application/json").header("Content-Type", "application/json").header("Connection", "Keep-Alive").header("Keep-Alive", "timeout=" + 10).build();

    mOkSiteSearchClient.newCall(request).enqueue(mSitesNearbyCallback);
  }

  public void setSameAnimation(boolean sameAnimation) {
  }

  public ScaleGestureDetector.SimpleOnScaleGestureListener getScaleGestureListener() {
    return mScaleGestureListener;
  }

  /**
   * A null zoom from an existing source counts as 0; a missing source gives null.
   */
  private Integer getCurrentZoom() {
    Integer zoom = null;

    if (useCamera2) {
      if (mCamera2Source == null)
        return null;
      zoom = mCamera2Source.getZoom();
    } else {
      if (mCameraSource == null)
        return null;
      zoom = mCameraSource.getZoom();
    }

    if (zoom == null)
      zoom = 0;

    return zoom;
  }

  /**
   * Zoom steps per pinch percent. It reads getMaxZoom for camera1 and getZoom for camera2.
   * Example: 99 gives 0.99; 0 becomes 1, so 0.01; null gives 0, so pinching changes nothing.
   */
  private Float getZoomFactor() {
    Integer maxZoom = null;

    if (useCamera2) {
      if (mCamera2Source == null)
        return null;
      maxZoom = mCamera2Source.getZoom();
    } else {
      if (mCameraSource == null)
        return null;
      maxZoom = mCameraSource.getMaxZoom();
    }

    if (maxZoom == null)
      return 0f;
    if (maxZoom == 0)
      maxZoom = 1;

    return maxZoom / 100f;
  }

  /**
   * The seek bar is synced only if the source accepted the zoom. For camera1, progress is read
   * back scaled to the bar's max and clamped to 0..max. setProgress also fires onProgressChanged,
   * which sends that progress to camera1 through seekBarZoom.
   */
  private void setZoom(int zoom) {
    boolean res;

    if (useCamera2)
      res = mCamera2Source.setZoom(zoom);
    else
      res = mCameraSource.setZoom(zoom);

    if (!res)
      return;

    if (zoomSeekBar == null) {
      return;
    }

    int progress = zoomSeekBar.getProgress();

    if (!useCamera2)
      progress = mCameraSource.getSeekBarProgress(zoomSeekBar.getMax());

    if (progress > zoomSeekBar.getMax())
      progress = zoomSeekBar.getMax();
    else if (progress < 0)
      progress = 0;

    zoomSeekBar.setProgress(progress);
  }

  /**
   * Without a source for the active path this reports false, which keeps the flash button hidden.
   */
  private boolean isFlashSupported() {
    if (useCamera2) {
      if (mCamera2Source == null)
        return false;

      return mCamera2Source.isFlashSupported();
    } else {
      if (mCameraSource == null)
        return false;

      return mCameraSource.isFlashSupported();
    }
  }

  public void onParentStateChange(SlidingUpPanelLayout.PanelState state) {
    // Any panel state other than SEARCH clears the search. Entering SEARCH shows the no-location
    // notice when a denial has been recorded.
    if (state != SlidingUpPanelLayout.PanelState.SEARCH) { // close search on panel state change
      clearSearchResults();
    } else {
      showNoLocationPermission();
    }
  }
}
