/*
 * Robolectric tests drive MainActivity the way a user would: they grant permissions, launch the
 * activity, click views by id, push plain NV21 preview frames into the camera view's camera, and
 * then check visibility, button drawables, CameraViewCV fields, canvas descriptions, saved JPEGs
 * and the recorder's shadow state. frame() is the only path by which pictures reach the view. It
 * needs a launch that granted all three permissions, because mCameraView stays null without them.
 * still() and launchOnDevice() build on frame() and launch() to take a picture and to stand up a
 * back camera with a recording profile.
 */
package jp.ne.telriro.appmb_kmtb.effectvideocamera;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The order matters: the permission-panel test compares the requested array to this one
     * element by element.
     */
    private static final String[] PERMS = {CAMERA, RECORD_AUDIO, WRITE_EXTERNAL_STORAGE};
    /**
     * W and H are the frame size that frame() builds buffers for and that the saved-picture and
     * FRAME_DRAWN checks expect.
     */
    private static final int W = 640;
    private static final int H = 480;
    /**
     * This is the text the shadow canvas description holds when a bitmap is drawn from the full
     * 640 by 480 source rectangle, so counting it counts whole frames drawn.
     */
    private static final String FRAME_DRAWN = "taken from Rect(0, 0 - 640, 480)";
    /**
     * Saved pictures and videos are expected in this folder on external storage.
     */
    private final File appDir = new File(Environment.getExternalStorageDirectory(), "Effect VideoCamera");

    /**
     * Grants go to the shared application and add to earlier grants in the same test, which the
     * second launch in the first test relies on. setup() then runs create, start and resume, so
     * the activity's permission checks already see them.
     */
    private MainActivity launch(String... granted) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Gives the camera one plain NV21 frame and runs what the view posted to the main thread. */
    private void frame(MainActivity act, int y, int u, int v) {
        // An NV21 buffer is a full-size luma plane plus a half-height interleaved chroma plane:
        // 307200 plus 153600 bytes, 460800 in all.
        byte[] nv21 = new byte[W * H * 3 / 2];
        Arrays.fill(nv21, 0, W * H, (byte) y);
        // Each pair of chroma bytes holds V first, then U, and is shared by a 2 by 2 block of luma
        // pixels.
        for (int i = W * H; i < nv21.length; i += 2) {
            nv21[i] = (byte) v;
            nv21[i + 1] = (byte) u;
        }
        // mCamera is protected in the camera view, so it is read by reflection. This throws if the
        // activity launched without the camera view.
        Camera camera = ReflectionHelpers.getField(act.mCameraView, "mCamera");
        // The preview callback runs synchronously here, so the frame is converted and handed on
        // before idle() runs.
        shadowOf(camera).invokePreviewCallback(nv21);
        // Runs whatever the frame posted to the main thread, such as view updates or the saving of
        // a picture.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(MainActivity act, int id) {
        act.findViewById(id).performClick();
    }

    private View child(MainActivity act, int id, int index) {
        return ((ViewGroup) act.findViewById(id)).getChildAt(index);
    }

    private int shown(MainActivity act, int id) {
        return act.findViewById(id).getVisibility();
    }

    private int image(View view) {
        // The resource id the background was inflated from tells which button image is currently
        // shown.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    private String text(MainActivity act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    private int res(MainActivity act, String name) {
        // The name already carries its type, as "drawable/mbut1". An unknown name gives 0, and the
        // assertion then fails against the real id.
        return act.getResources().getIdentifier(name, null, act.getPackageName());
    }

    private File[] pictures() {
        // listFiles returns null when the folder does not exist yet, hence the empty array below.
        File[] files = appDir.listFiles((dir, name) -> name.endsWith(".jpg"));
        return files == null ? new File[0] : files;
    }

    /** Takes a still (the activity is in still mode) and returns the saved picture's middle pixel. */
    private int still(MainActivity act) throws Exception {
        // Counting before and after proves exactly one new picture, whatever earlier calls saved.
        int before = pictures().length;
        click(act, R.id.butR);
        // V is 22 above the 128 midpoint and U is 18 below it, so this frame comes out warmer,
        // with red above blue.
        frame(act, 110, 110, 150);
        File[] files = pictures();
        assertEquals(before + 1, files.length);
        // Files are sorted by path name, and the last is taken as the newest.
        Arrays.sort(files);
        BufferedImage saved = ImageIO.read(files[files.length - 1]);
        assertEquals(W, saved.getWidth());
        assertEquals(H, saved.getHeight());
        return saved.getRGB(W / 2, H / 2);
    }

    private static void assertColor(int r, int g, int b, int rgb) {
        String message = Integer.toHexString(rgb);
        // The tolerance of 3 per channel absorbs rounding in the colour conversion and the JPEG
        // encoding. The hex form of the pixel is the failure message.
        assertEquals(message, r, rgb >> 16 & 0xff, 3);
        assertEquals(message, g, rgb >> 8 & 0xff, 3);
        assertEquals(message, b, rgb & 0xff, 3);
    }

    @Test
    public void launchStartsTheCameraOnlyWithAllThreePermissions() {
        MainActivity act = launch(CAMERA, RECORD_AUDIO);
        assertEquals(View.VISIBLE, shown(act, R.id.layPerm));
        assertEquals(View.GONE, shown(act, R.id.layb1));
        assertEquals(View.GONE, shown(act, R.id.butR));
        assertNull(act.mCameraView);

        // CAMERA and RECORD_AUDIO are still granted from the first launch, so this launch has all
        // three.
        act = launch(WRITE_EXTERNAL_STORAGE);
        assertEquals(View.GONE, shown(act, R.id.layPerm));
        assertEquals(View.VISIBLE, shown(act, R.id.layb1));
        assertEquals(View.VISIBLE, shown(act, R.id.layb2));
        assertEquals(View.VISIBLE, shown(act, R.id.butR));
        assertTrue(act.mCameraView.mEnabled);
    }

    @Test
    public void permissionPanelAsksAndStartsTheCameraOnceAllAreGranted() {
        MainActivity act = launch();
        // Child 1 of the permission panel is the button that asks for the permissions.
        child(act, R.id.layPerm, 1).performClick();
        assertArrayEquals(PERMS, shadowOf(act).getLastRequestedPermission().requestedPermissions);
        int code = shadowOf(act).getLastRequestedPermission().requestCode;

        // The shadow grants are kept in line with the result arrays, so the test holds whether the
        // activity reads the results or checks permissions again.
        shadowOf(act.getApplication()).grantPermissions(CAMERA, WRITE_EXTERNAL_STORAGE);
        act.onRequestPermissionsResult(code, PERMS, new int[]{0, -1, 0});
        assertEquals(View.VISIBLE, shown(act, R.id.layPerm));
        assertNull(act.mCameraView);

        shadowOf(act.getApplication()).grantPermissions(RECORD_AUDIO);
        act.onRequestPermissionsResult(code, PERMS, new int[]{0, 0, 0});
        assertEquals(View.GONE, shown(act, R.id.layPerm));
        assertEquals(View.VISIBLE, shown(act, R.id.butR));
        assertTrue(act.mCameraView.mEnabled);
    }

    @Test
    public void everyModeAndFilterDrawsEachFrameScaledOnTheScreen() {
        MainActivity act = launch(PERMS);
        CameraViewCV view = act.mCameraView;
        int frames = 0;
        // The loop covers 4 modes, 2 filters and 2 reverse toggles, 16 frames in all. Each click
        // of sbt3 flips reverse, so both states are drawn.
        for (int mode : new int[]{R.id.bbt1, R.id.bbt2, R.id.bbt3, R.id.bbt4}) {
            click(act, mode);
            for (int filter : new int[]{R.id.sbt2, R.id.sbt1}) {
                click(act, filter);
                for (int reverse = 0; reverse < 2; reverse++) {
                    click(act, R.id.sbt3);
                    frame(act, 120, 100, 160);
                    frames++;
                }
            }
        }
        // The screen bitmap's description collects every draw, so one string shows all 16 frames.
        Bitmap screen = ReflectionHelpers.getField(view.getHolder(), "mScreen");
        String drawn = shadowOf(screen).getDescription();
        // The split limit of -1 keeps trailing empty pieces, so the number of pieces minus one is
        // exactly the number of occurrences.
        assertEquals(frames, drawn.split(Pattern.quote(FRAME_DRAWN), -1).length - 1);
        int w = (int) (W * view.cScale);
        assertTrue(drawn, drawn.contains("height=" + (int) (H * view.cScale) + " and width=" + w));

        // The expected side padding of layb2 is the screen width minus 160 dp, minus the scaled
        // frame width, minus 10, halved.
        int pad = (act.ScreenW - (int) (160 * act.oneDP) - w - 10) / 2;
        View layb2 = act.findViewById(R.id.layb2);
        assertTrue(pad > 0);
        assertEquals(pad, layb2.getPaddingLeft());
        assertEquals(pad, layb2.getPaddingRight());

        // A frame larger than the scaled canvas both ways is shrunk to fit inside it.
        Camera.open().getParameters().setPreviewSize(1920, 1080);
        view = launch(PERMS).mCameraView;
        Camera camera = ReflectionHelpers.getField(view, "mCamera");
        // Only the buffer size matters here: the call makes the view work out a scale for a 1920
        // by 1080 frame.
        shadowOf(camera).invokePreviewCallback(new byte[1920 * 1080 * 3 / 2]);
        assertTrue(view.cScale + "", (int) (1920 * view.cScale) <= view.PcanvasW);
        assertTrue(view.cScale + "", (int) (1080 * view.cScale) <= view.PcanvasH);
    }

    @Test
    public void modeButtonsSwitchModeImagesLabelsAndSavedSliders() {
        MainActivity act = launch(PERMS);
        CameraViewCV v = act.mCameraView;
        int[] buttons = {R.id.bbt1, R.id.bbt2, R.id.bbt3, R.id.bbt4};
        int[] labels = {R.id.tv1, R.id.tv2, R.id.tv3};
        int[] bars = {R.id.sb1, R.id.sb2, R.id.sb3};
        // These are the slider values each mode is expected to start with, indexed by mode minus
        // one. Mode 4 starts at zero.
        int[][] saved = {{65, 30, 40}, {80, 40, 0}, {30, 50, 15}, {0, 0, 0}};
        // The modes are visited out of order, so each switch leaves a different mode than a plain
        // sequence would.
        for (int m : new int[]{3, 1, 4, 2}) {
            click(act, buttons[m - 1]);
            assertEquals(m, v.mode);
            for (int b = 1; b <= 4; b++) {
                // The selected mode's button shows the "p" drawable and every other mode button
                // the plain one.
                assertEquals(res(act, "drawable/mbut" + b + (b == m ? "p" : "")), image(act.findViewById(buttons[b - 1])));
            }
            assertEquals(act.getString(res(act, "string/mode" + m)), text(act, R.id.tv_disp));
            for (int s = 0; s < 3; s++) {
                assertEquals(act.getString(res(act, "string/seek" + m + (s + 1))), text(act, labels[s]));
                assertEquals(saved[m - 1][s], ((SeekBar) act.findViewById(bars[s])).getProgress());
            }
            assertArrayEquals(saved[m - 1], new int[]{v.s1, v.s2, v.s3});
        }
    }

    @Test
    public void slidersChangeTheEffectAtOnceAndAreKeptPerMode() throws Exception {
        MainActivity act = launch(PERMS);
        CameraViewCV v = act.mCameraView;
        // Child 5 of layb1 switches to still mode, which still() needs.
        child(act, R.id.layb1, 5).performClick();
        click(act, R.id.bbt4);
        // Mode 4 starts with all sliders at zero, so base is the pixel before any slider offset.
        int base = still(act);
        int r = base >> 16 & 0xff, g = base >> 8 & 0xff, b = base & 0xff;

        ((SeekBar) act.findViewById(R.id.sb1)).setProgress(50);
        ((SeekBar) act.findViewById(R.id.sb2)).setProgress(20);
        ((SeekBar) act.findViewById(R.id.sb3)).setProgress(10);
        assertArrayEquals(new int[]{50, 20, 10}, new int[]{v.s1, v.s2, v.s3});
        // Mode 4 is expected to add the three slider values to red, green and blue: a base red of
        // 140 becomes 190.
        assertColor(r + 50, g + 20, b + 10, still(act));

        // Switching away and back shows that slider values are kept per mode and restored to both
        // the view and the SeekBars.
        click(act, R.id.bbt1);
        assertArrayEquals(new int[]{65, 30, 40}, new int[]{v.s1, v.s2, v.s3});
        click(act, R.id.bbt4);
        assertArrayEquals(new int[]{50, 20, 10}, new int[]{v.s1, v.s2, v.s3});
        assertEquals(20, ((SeekBar) act.findViewById(R.id.sb2)).getProgress());
    }

    @Test
    public void grayAndReverseFiltersChangeTheColoursAndTheirButtons() throws Exception {
        MainActivity act = launch(PERMS);
        child(act, R.id.layb1, 5).performClick();
        int colour = still(act);
        assertTrue((colour >> 16 & 0xff) > (colour & 0xff) + 40);

        click(act, R.id.sbt2);
        assertTrue(act.mCameraView.isGray);
        assertEquals(R.drawable.mbut7p, image(act.findViewById(R.id.sbt2)));
        assertEquals(R.drawable.mbut6, image(act.findViewById(R.id.sbt1)));
        int grayPixel = still(act);
        // Gray is read from the blue channel, and all three channels must match it within 3.
        int gray = grayPixel & 0xff;
        assertColor(gray, gray, gray, grayPixel);

        click(act, R.id.sbt3);
        assertTrue(act.mCameraView.isRev);
        assertEquals(R.drawable.mbut8p, image(act.findViewById(R.id.sbt3)));
        assertColor(255 - gray, 255 - gray, 255 - gray, still(act));

        click(act, R.id.sbt3);
        click(act, R.id.sbt1);
        assertFalse(act.mCameraView.isRev);
        assertFalse(act.mCameraView.isGray);
        assertEquals(R.drawable.mbut8, image(act.findViewById(R.id.sbt3)));
        assertEquals(R.drawable.mbut6p, image(act.findViewById(R.id.sbt1)));
        assertEquals(R.drawable.mbut7, image(act.findViewById(R.id.sbt2)));
        // The same frame with the same settings must give the identical pixel, so both filters are
        // fully undone.
        assertEquals(colour, still(act));
    }

    @Test
    public void frameSkipHoldsEachPictureForSixFramesOnlyInVideoMode() {
        MainActivity act = launch(PERMS);
        CameraViewCV v = act.mCameraView;
        View still = child(act, R.id.layb1, 5);
        click(act, R.id.bbt5);
        assertTrue(v.isKoma);
        assertEquals(R.drawable.mbut9, image(act.findViewById(R.id.bbt5)));
        // The first frame in frame-skip mode captures KomaBitmap, and the next five keep that same
        // object. The seventh replaces it, so each picture is held for six frames.
        frame(act, 100, 128, 128);
        Bitmap held = v.KomaBitmap;
        for (int i = 0; i < 5; i++) {
            frame(act, 100, 128, 128);
            assertSame(held, v.KomaBitmap);
        }
        frame(act, 100, 128, 128);
        assertNotSame(held, v.KomaBitmap);

        // Still mode turns frame skip off and shows mbut9pp on its button. The click on bbt5 that
        // follows then leaves isKoma false.
        still.performClick();
        assertFalse(v.isKoma);
        assertEquals(R.drawable.mbut9pp, image(act.findViewById(R.id.bbt5)));
        assertEquals(R.drawable.mbut5, image(still));
        assertEquals(R.drawable.mbut10p, image(act.findViewById(R.id.butR)));
        click(act, R.id.bbt5);
        assertFalse(v.isKoma);

        // A second press of the still button returns to video mode. Frame skip shows its off image
        // and isKoma stays false.
        still.performClick();
        assertEquals(R.drawable.mbut9p, image(act.findViewById(R.id.bbt5)));
        assertEquals(R.drawable.mbut5p, image(still));
        assertEquals(R.drawable.mbut10, image(act.findViewById(R.id.butR)));
    }

    /** Launches with a back camera and its QUALITY_HIGH profile, as a phone has them. */
    private MainActivity launchOnDevice() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        // The profile's video size is 1920 by 1080, and the recorder is later checked to use width
        // 1920.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(
                0, CamcorderProfile.QUALITY_HIGH, 2, 2, 12000000, 30, 1920, 1080, 3, 96000, 48000, 2));
        return launch(PERMS);
    }

    /**
     * Starts and stops one recording with a frame between, which leaves the finish panel lay3
     * showing.
     */
    private MainActivity recordOnce() {
        MainActivity act = launchOnDevice();
        click(act, R.id.butR);
        frame(act, 120, 128, 128);
        click(act, R.id.butR);
        return act;
    }

    @Test
    public void recordWritesEachEffectedFrameIntoTheRecorderUntilTheSecondPress() {
        MainActivity act = launchOnDevice();
        CameraViewCV v = act.mCameraView;
        click(act, R.id.butR);
        // The recorder exists only after the first press, so it is fetched here.
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(v, "mRecorder"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(MediaRecorder.VideoSource.SURFACE, recorder.getVideoSource());
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertEquals(1920, recorder.getVideoWidth());
        File out = new File(recorder.getOutputPath());
        assertEquals(appDir, out.getParentFile());
        assertTrue(out.getName(), out.getName().matches("\\d+\\.mp4"));
        assertEquals(R.drawable.mbut10stop, image(act.findViewById(R.id.butR)));
        assertEquals(View.VISIBLE, shown(act, R.id.lay4));
        // A non-null mRequest means the banner was asked to load once recording began.
        assertNotNull(ReflectionHelpers.getField(act.findViewById(R.id.adView1), "mRequest"));

        frame(act, 120, 128, 128);
        Surface surface = v.mSurface;
        // Reading the recorder surface's canvas shows what the last frame wrote into the video.
        // Unlocking releases the canvas again.
        Canvas canvas = surface.lockCanvas(null);
        String written = shadowOf(canvas).getDescription();
        surface.unlockCanvasAndPost(canvas);
        assertTrue(written, written.contains(FRAME_DRAWN));

        // The second press stops the recording. The recorder is back in its initial state, the
        // record button is hidden and the finish panel is shown.
        click(act, R.id.butR);
        assertEquals(ShadowMediaRecorder.STATE_INITIAL, recorder.getState());
        assertEquals(0, v.isRecId);
        assertEquals(View.GONE, shown(act, R.id.butR));
        assertEquals(View.VISIBLE, shown(act, R.id.lay3));
    }

    /** A recorder that cannot be prepared, as when its profile is not supported. */
    @Implements(MediaRecorder.class)
    public static class ShadowUnpreparedRecorder extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void prepare() {
            // prepare() fails for every recorder in the one test that names this shadow in its
            // Config.
            throw new IllegalStateException("profile not supported");
        }
    }

    @Test
    @Config(shadows = ShadowUnpreparedRecorder.class)
    public void recordThatCannotBePreparedToastsAndStaysReady() {
        MainActivity act = launchOnDevice();
        click(act, R.id.butR);
        // The failure shows a toast and leaves the record state, button image and lay4 as they
        // were before the press.
        assertEquals(act.getString(R.string.fail), ShadowToast.getTextOfLatestToast());
        assertEquals(0, act.mCameraView.isRecId);
        assertEquals(R.drawable.mbut10, image(act.findViewById(R.id.butR)));
        assertEquals(View.GONE, shown(act, R.id.lay4));
    }

    @Test
    public void finishPanelGoesBackOpensMoreAppsAndQuits() {
        MainActivity act = recordOnce();
        // The children of lay3 are, in order, back to the camera, more apps, and quit.
        child(act, R.id.lay3, 0).performClick();
        assertEquals(View.GONE, shown(act, R.id.lay3));
        assertEquals(View.GONE, shown(act, R.id.lay4));
        assertEquals(View.VISIBLE, shown(act, R.id.butR));
        assertEquals(R.drawable.mbut10, image(act.findViewById(R.id.butR)));
        click(act, R.id.butR);
        // isRecId of 1 shows that the record button starts a new recording after going back.
        assertEquals(1, act.mCameraView.isRecId);

        child(act, R.id.lay3, 1).performClick();
        Intent more = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, more.getAction());
        assertNotNull(more.getData());

        child(act, R.id.lay3, 2).performClick();
        assertTrue(act.isFinishing());
    }

    @Test
    public void stillSavesOneEffectedPictureAndToastsWhenItCannot() throws Exception {
        MainActivity act = launch(PERMS);
        child(act, R.id.layb1, 5).performClick();
        click(act, R.id.butR);
        // The button shows the waiting image until a frame arrives. Two frames still save one
        // picture, because each press takes a single shot.
        assertEquals(R.drawable.mbut10pstop, image(act.findViewById(R.id.butR)));
        frame(act, 120, 128, 128);
        frame(act, 120, 128, 128);
        File[] saved = pictures();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName(), saved[0].getName().matches("\\d+\\.jpg"));
        assertEquals(R.drawable.mbut10p, image(act.findViewById(R.id.butR)));

        // Replacing the folder with a plain file of the same name makes the next save fail, so the
        // fail toast appears and the button returns to ready.
        saved[0].delete();
        assertTrue(appDir.delete());
        assertTrue(appDir.createNewFile());
        click(act, R.id.butR);
        frame(act, 120, 128, 128);
        assertEquals(act.getString(R.string.fail), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.mbut10p, image(act.findViewById(R.id.butR)));
    }
}
