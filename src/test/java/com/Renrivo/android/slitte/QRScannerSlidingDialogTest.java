/*
 * Tests the QR scanner panel of SlitteActivity under Robolectric, against a local site server
 * started on a free port before each test. start writes that server's URLs into the four SETTINGS
 * properties, marks windows visible and registers a back-facing camera; stop undoes all three, so
 * none of this carries into the next test. Each test calls startActivity with the permissions it
 * wants granted before the activity is built, then moves the panel with setPanelState. Camera
 * tests reach the live Camera through openCamera, feed it frames by hand and count detections in
 * the log, while search tests poll the result list with await and read rows through siteName.
 */
package com.Renrivo.android.slitte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.Renrivo.android.slitte.qrscanner.QRScannerSlidingDialog;
import com.Renrivo.android.slitte.qrscanner.SlidePanel.SlidingUpPanelLayout.PanelState;
import com.Renrivo.android.utils.thread.TaskExecutor;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.servers.SiteServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class, instrumentedPackages = "com.google.android.gms.common")
public class QRScannerSlidingDialogTest {
    /**
     * Log tag under which detections are counted.
     */
    private static final String QR_TAG = QRScannerSlidingDialog.class.getCanonicalName();
    /**
     * Order matters: start pairs each name with the value at the same index of its values list.
     */
    private static final List<String> SETTINGS = Arrays.asList("slitte.siteUrl", "slitte.siteSearchUrl", "slitte.siteNearbyUrl", "slitte.siteIconUrl");
    private HttpServer server;
    private String base;
    private ActivityController<SlitteActivity> controller;
    private SlitteActivity activity;

    @Before
    public void start() throws Exception {
        int port;
        // Binding a socket to port 0 and closing it at once yields a free port number, needed up
        // front because SiteServer.start is given an explicit port here.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = SiteServer.start(port, Paths.get("stubs/servers/sites.tsv"));
        base = "http://127.0.0.1:" + port + "/";
        List<String> values = Arrays.asList(base, base + "search/", base + "nearby?", base + "l/");
        for (int i = 0; i < SETTINGS.size(); i++) {
            System.setProperty(SETTINGS.get(i), values.get(i));
        }
        // windows show as on a device (Robolectric's default is GONE): drawables run their animations
        System.setProperty("robolectric.areWindowsMarkedVisible", "true");
        // Camera 0 is the one camera Robolectric reports: back-facing and mounted at 90 degrees.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
    }

    @After
    public void stop() {
        // Stops with no delay and clears the properties and the camera, so the next test starts
        // only from its own settings.
        server.stop(0);
        SETTINGS.forEach(System::clearProperty);
        System.clearProperty("robolectric.areWindowsMarkedVisible");
        ShadowCamera.clearCameraInfo();
    }

    private void startActivity(String... granted) {
        // Granting before setup lets the activity see the permissions from its first start; with
        // no arguments nothing is granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        controller = Robolectric.buildActivity(SlitteActivity.class).setup();
        activity = controller.get();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds, each sleeping 20 ms of real time for background threads and moving the
        // main looper 50 ms, about 10 s of looper time, before the final assert fails the test.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        assertTrue(condition.getAsBoolean());
    }

    // waits until the frames handed on so far have been through the detector
    private static void awaitDetector() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // Returns once the executor runs the queued countdown, and fails the test if that takes
        // more than 10 seconds.
        TaskExecutor.executeAsynchronous(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    private static Object field(Object object, String name) throws Exception {
        // getDeclaredField sees only fields declared on the object's own class, not inherited
        // ones.
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    // opens the panel: with the camera permission, the camera starts on the preview's surface
    private Camera openCamera() throws Exception {
        // Expanding the panel starts the scanner; Robolectric creates no real surface, so every
        // registered surface callback is told by hand that the surface exists.
        activity.slidingQRScannerLayout.setPanelState(PanelState.EXPANDED);
        // The preview holder's first child wraps the SurfaceView as its own first child.
        ViewGroup preview = (ViewGroup) ((ViewGroup) view(R.id.flCameraPreviewHolder)).getChildAt(0);
        SurfaceHolder holder = ((SurfaceView) preview.getChildAt(0)).getHolder();
        for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) preview.getChildAt(0)).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // The Camera is reached by reflection through the mCameraSource and camera fields, so
        // renaming either field breaks these tests.
        return (Camera) field(field(activity.qrScannerSlidingDialog, "mCameraSource"), "camera");
    }

    // (each logger the app attached in this test run logs it once)
    private static long detections() {
        // The count only grows during a test, so callers compare against a count taken earlier.
        return ShadowLog.getLogsForTag(QR_TAG).stream().filter(log -> log.msg.startsWith("Barcode detected")).count();
    }

    @Test
    public void scansAQrCodeAndOpensIt() throws Exception {
        startActivity(Manifest.permission.CAMERA);
        Camera camera = openCamera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        // A YUV 4:2:0 frame: width times height luma bytes, then half as many chroma bytes; 640 by
        // 480 gives 307200 luma bytes and 460800 in all. Chroma is set to the neutral 128 and luma
        // to white 255, so the frame is plain white.
        byte[] blank = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(blank, (byte) 128);
        Arrays.fill(blank, 0, size.width * size.height, (byte) 255);
        shadowOf(camera).invokePreviewCallback(blank);
        awaitDetector();
        // A plain white frame must give no detection.
        assertEquals(0, detections());

        // the screen paused and back: the scanner runs on a new camera
        controller.pause().resume();
        // The field is read again after resume; the earlier Camera reference is not used for the
        // frames below.
        camera = (Camera) field(field(activity.qrScannerSlidingDialog, "mCameraSource"), "camera");

        String scanned = base + "70412-11223/";
        // The code is drawn as large as the frame; each luma byte becomes black for a set module
        // and white otherwise, while the neutral chroma from blank stays.
        BitMatrix code = new QRCodeWriter().encode(scanned, BarcodeFormat.QR_CODE, size.width, size.height);
        byte[] frame = blank.clone();
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                frame[y * size.width + x] = code.get(x, y) ? 0 : (byte) 255;
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        await(() -> detections() > 0);
        // Taken after at least one detection so the repeat below can be checked against it.
        long detected = detections();
        // the same code again within a second is ignored
        shadowOf(camera).invokePreviewCallback(frame);
        // Without waiting for the detector, the count could be read before the repeated frame was
        // processed and the check would pass without testing anything.
        awaitDetector();
        assertEquals(detected, detections());

        // A detection loads the scanned URL in the web view and folds the panel.
        await(() -> scanned.equals(shadowOf(activity.webviewChaynsSite).getLastLoadedUrl()));
        assertEquals(PanelState.COLLAPSED, activity.slidingQRScannerLayout.getPanelState());
    }

    private String siteName(int position) {
        // Null while the row at that position is not bound, so await keeps polling instead of
        // failing.
        RecyclerView.ViewHolder holder = ((RecyclerView) view(R.id.lvSiteSearch)).findViewHolderForAdapterPosition(position);
        return holder == null ? null : ((TextView) holder.itemView.findViewById(R.id.tvSiteName)).getText().toString();
    }

    @Test
    public void searchesSitesPagesAndClears() throws Exception {
        startActivity();
        activity.slidingQRScannerLayout.setPanelState(PanelState.SEARCH);
        EditText input = view(R.id.searchInput);
        RecyclerView list = view(R.id.lvSiteSearch);
        input.setText("cafe");
        // A full page holds 20 rows; the first page for cafe starts with Cafe Central, then Cafe
        // Aurora.
        await(() -> list.getAdapter().getItemCount() == 20 && "Cafe Central".equals(siteName(0)));
        assertEquals("Cafe Aurora", siteName(1));

        // scrolling to the end of a full page loads the next one
        list.scrollBy(0, 10000);
        // Scrolling past the end of a full 20-row page asks for the next one, which adds two rows
        // for this query.
        await(() -> list.getAdapter().getItemCount() == 22);
        // another query pages from its own start
        input.setText("caf");
        // A new query drops the old rows and starts again with a page of 20.
        await(() -> list.getAdapter().getItemCount() == 20);
        list.scrollBy(0, 10000);
        await(() -> list.getAdapter().getItemCount() == 22);

        TextView noResults = view(R.id.tvNoResults);
        input.setText("no such site");
        // No match shows the no-results text and leaves the list empty.
        await(() -> noResults.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.qrscanner_noresults), noResults.getText().toString());
        assertEquals(0, list.getAdapter().getItemCount());

        input.setText("library");
        await(() -> "City Library".equals(siteName(0)));
        // The clear button empties both the input and the list at once, with no looper run needed
        // before the checks.
        view(R.id.btnClearSearch).performClick();
        assertEquals("", input.getText().toString());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void aTappedSiteOpensOnTheMainScreen() throws Exception {
        startActivity();
        activity.slidingQRScannerLayout.setPanelState(PanelState.SEARCH);
        ((EditText) view(R.id.searchInput)).setText("library");
        await(() -> "City Library".equals(siteName(0)));
        // a tap as the screen gets it, at the middle of the row
        View row = ((RecyclerView) view(R.id.lvSiteSearch)).findViewHolderForAdapterPosition(0).itemView;
        int[] at = new int[2];
        row.getLocationInWindow(at);
        // Centre of the row in window coordinates; a 480 by 100 row at (0, 300) gives (240, 350).
        float x = at[0] + row.getWidth() / 2f, y = at[1] + row.getHeight() / 2f;
        // Down at time 0 and up 10 ms later at the same point form a tap.
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        await(() -> (base + "70412-11223/").equals(shadowOf(activity.webviewChaynsSite).getLastLoadedUrl()));
        assertEquals(PanelState.COLLAPSED, activity.slidingQRScannerLayout.getPanelState());
    }

    @Test
    public void showsNearbySitesOnceLocationIsGranted() throws Exception {
        startActivity();
        activity.slidingQRScannerLayout.setPanelState(PanelState.SEARCH);
        // Entering SEARCH asks for permissions; the test answers that request with its own code
        // and denies both asked permissions.
        int request = shadowOf(activity).getLastRequestedPermission().requestCode;
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        activity.onRequestPermissionsResult(request, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        // The refusal shows the no-permission block with the location message.
        assertEquals(View.VISIBLE, view(R.id.llNoPermission).getVisibility());
        assertEquals(activity.getString(R.string.no_loction_permissions), ((TextView) view(R.id.tvNoPermissions)).getText().toString());

        // granted later: the panel takes one position and lists the sites nearest to it first
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        // The grant is recorded with the application before the result is delivered, so permission
        // checks made on that result pass.
        activity.onRequestPermissionsResult(request, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Location position = new Location(LocationManager.GPS_PROVIDER);
        position.setLatitude(51.9680);
        position.setLongitude(7.6310);
        // The position goes to the location manager's listeners; the expected order of sites is by
        // distance from it.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(position);
        await(() -> "Cafe Birke".equals(siteName(0)));
        assertEquals("Cafe Caramel", siteName(1));
        assertEquals("Cafe Aurora", siteName(2));
    }

    @Test
    public void flashAndZoomFollowTheCamera() throws Exception {
        startActivity(Manifest.permission.CAMERA);
        Camera camera = openCamera();
        Button flash = view(R.id.btnFlash);
        // While the camera reports no flash modes the button stays hidden and a click leaves the
        // flash mode unchanged.
        assertEquals(View.GONE, flash.getVisibility());
        String mode = camera.getParameters().getFlashMode();
        flash.performClick();
        assertEquals(mode, camera.getParameters().getFlashMode());

        // Flash modes off and torch, plus zoom up to 60, are made available on the running camera
        // before the button is used again.
        Camera.Parameters parameters = camera.getParameters();
        shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", 60);
        camera.setParameters(parameters);
        flash.performClick();
        // Each click toggles between torch and off.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());

        SeekBar zoom = view(R.id.camera_zoom_sb);
        // Zoom follows the seek bar in proportion: progress 50 gives 30 and progress 100 gives the
        // maximum 60.
        zoom.setProgress(50);
        assertEquals(30, camera.getParameters().getZoom());
        zoom.setProgress(100);
        assertEquals(60, camera.getParameters().getZoom());
    }

    @Test
    public void withoutCameraPermissionOffersTheSettings() {
        startActivity();
        // Expanding without the camera permission asks for it, and the request is answered with a
        // denial.
        activity.slidingQRScannerLayout.setPanelState(PanelState.EXPANDED);
        int request = shadowOf(activity).getLastRequestedPermission().requestCode;
        activity.onRequestPermissionsResult(request, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(View.VISIBLE, view(R.id.llNoPermission).getVisibility());
        assertEquals(activity.getString(R.string.no_camera_permissions), ((TextView) view(R.id.tvNoPermissions)).getText().toString());
        // the open panel is in its camera state: the camera shows in full, no site list
        assertEquals(1f, view(R.id.flCameraPreview).getAlpha(), 0f);
        assertEquals(View.GONE, view(R.id.lvSiteSearch).getVisibility());
        assertTrue(view(R.id.btGoSettings).isShown());
        // the 4:3 preview is centred on the camera area: it starts above it
        View preview = ((ViewGroup) view(R.id.flCameraPreviewHolder)).getChildAt(0);
        // A negative top margin places the preview's top above the camera area.
        assertTrue(((ViewGroup.MarginLayoutParams) preview.getLayoutParams()).topMargin < 0);

        view(R.id.btGoSettings).performClick();
        // The settings button opens this package's details page in the system settings.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
    }
}
