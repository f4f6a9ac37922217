/*
 * Runs an OpenCV camera preview with selectable effects, records video through a MediaRecorder
 * handed to the camera view, and saves single JPEG stills. onCreate hides every panel and either
 * asks for permissions (API 23 and up, through checkPermission) or goes straight to initCam, which
 * shows the controls, registers this activity as the frame listener and sizes the camera view.
 * Three seek bars edit values that are stored separately for each of four effect modes and
 * forwarded to the camera view. The record button runs a small state machine over RecMode (video
 * or still) and ActMode (idle, recording, finished). Effect and capture state lives in fields of
 * mCameraView (mode, isRecId, isKoma, isGray, isRev) that the handlers set directly.
 */
package jp.ne.telriro.appmb_kmtb.effectvideocamera;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.CamcorderProfile;
import android.media.MediaActionSound;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.opencv.android.CameraBridgeViewBase;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

/**
 * Acts as the camera view's frame listener and as the info and error listener of each recorder
 * made in initRec.
 */
public class MainActivity extends Activity implements CameraBridgeViewBase.CvCameraViewListener2, MediaRecorder.OnInfoListener, MediaRecorder.OnErrorListener {

    public CameraViewCV mCameraView;
    public SurfaceView mSurfaceView;
    private LinearLayout LayP;
    private LinearLayout Lay3;
    private LinearLayout Lay4;
    private LinearLayout Layb1;
    private LinearLayout Layb2;
    private TextView tvD;
    private TextView tv1;
    private TextView tv2;
    private TextView tv3;
    private Button bBut1;
    private Button bBut2;
    private Button bBut3;
    private Button bBut4;
    private Button sBut1;
    private Button sBut2;
    private Button sBut3;
    private SeekBar sBar1;
    private SeekBar sBar2;
    private SeekBar sBar3;
    private Button RBut;
    private Button KBut;
    private MediaRecorder mRecorder;
    private MediaActionSound sound;
    private SurfaceHolder holder;
    /**
     * Becomes true only once all three permissions are held; onResume checks it before touching
     * mCameraView, which stays null until initCam runs.
     */
    private boolean PermissionOK = false;
    /**
     * 0 = ready to record, 1 = recording, 2 = finished screen shown; only onT1Button moves 2 back
     * to 0.
     */
    private int ActMode = 0;
    /**
     * 0 = video capture, 1 = still capture; toggled by onB0aButton.
     */
    private int RecMode = 0;
    private Mat mOutputFrame;
    boolean isReverse = false;
    boolean isKoma = false;

    private AdView adView_1;
    private InterstitialAd interstitial1;
    /**
     * Pixels per dp, filled in onCreate; for example 3.0 makes 80dp come to 240 pixels.
     */
    float oneDP = 0;
    /**
     * Default size until onWindowFocusChanged measures the full frame; initCam, when called from
     * onCreate, runs before focus arrives and so works from these defaults.
     */
    int ScreenW = 1080;
    int ScreenH = 1776;

    /**
     * Effect mode (1 to 4) that the seek bars currently edit; a1..a3 belong to mode 1, b to 2, c
     * to 3 and d to 4, one value per bar.
     */
    int Dmode = 1;
    int a1 = 65;
    int a2 = 30;
    int a3 = 40;
    int b1 = 80;
    int b2 = 40;
    int b3 = 0;
    int c1 = 30;
    int c2 = 50;
    int c3 = 15;
    int d1 = 0;
    int d2 = 0;
    int d3 = 0;

    static {
        // Runs once when the class loads, so the native OpenCV code is present before any Mat is
        // created.
        System.loadLibrary("opencv_java3");
    }
    /**
     * Re-measures the frame on each focus change; the values are stored in whatever order the
     * measurement gives, and setW later reads ScreenW as it stands.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        FrameLayout f = (FrameLayout) findViewById(R.id.full);
        Point view = DisplaySizeCheck.getViewSize(f);
        ScreenW = view.x;
        ScreenH = view.y;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature has to come before setContentView, which would otherwise make it
        // throw.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        // Publishes this activity through a static field so other classes can reach it.
        Global.mainactivity = this;

        oneDP = getApplicationContext().getResources().getDisplayMetrics().density;

        // All control panels start hidden; initCam or checkPermission reveals the right ones once
        // the permission outcome is known.
        LayP = (LinearLayout) findViewById(R.id.layPerm);
        LayP.setVisibility(View.GONE);
        Lay3 = (LinearLayout) findViewById(R.id.lay3);
        Lay3.setVisibility(View.GONE);
        Lay4 = (LinearLayout) findViewById(R.id.lay4);
        Lay4.setVisibility(View.GONE);
        Layb1 = (LinearLayout) findViewById(R.id.layb1);
        Layb1.setVisibility(View.GONE);
        Layb2 = (LinearLayout) findViewById(R.id.layb2);
        Layb2.setVisibility(View.GONE);
        RBut = (Button) findViewById(R.id.butR);
        RBut.setVisibility(View.GONE);


            // Below API 23 permissions are granted at install time, so the camera is set up at
            // once and onResume enables it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                checkPermission();
            } else {
                PermissionOK = true;
                initCam();
            }

    }
    @Override
    public void onResume() {
        super.onResume();
        // PermissionOK is tested first, so the null mCameraView before initCam is never
        // dereferenced; the mEnabled test avoids enabling a view that checkPermission has already
        // enabled.
        if (PermissionOK)
            if (mCameraView.mEnabled == false)
                mCameraView.enableView();
    }
    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the recorder, sound player and banner; the interstitial reference is only
        // dropped.
        if (mRecorder != null)
            mRecorder.release();
        if (sound != null)
            sound.release();

        if (adView_1 != null)
            adView_1.destroy();
        if (interstitial1 != null) {
            interstitial1 = null;
        }
    }

    public void initCam() {
        Layb1.setVisibility(View.VISIBLE);
        Layb2.setVisibility(View.VISIBLE);
        RBut.setVisibility(View.VISIBLE);

        // Binds the camera and surface views; this must happen before any button handler runs,
        // since they all use mCameraView.
        mCameraView = (CameraViewCV)findViewById(R.id.camera_view);

        mSurfaceView = (SurfaceView) findViewById(R.id.s_view);
        holder = mSurfaceView.getHolder();
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // From here the camera view delivers frames to onCameraViewStarted, onCameraFrame and
        // onCameraViewStopped.
        mCameraView.setCvCameraViewListener(this);

        // Make ScreenW the longer side
        int size;
        // Swaps so ScreenW holds the longer side; 1080 by 1776 becomes ScreenW 1776, ScreenH 1080.
        if (ScreenW <= ScreenH) {
            size = ScreenW;
            ScreenW = ScreenH;
            ScreenH = size;
        }

        // At density 3 with 1776 by 1080 this gives TBelow 1080 - 240 = 840 and TSide 1776 - 480 =
        // 1296; the 160dp is the same amount setW subtracts.
        mCameraView.TBelow = ScreenH - (int)(80 * oneDP);
        mCameraView.TSide = ScreenW - (int)(160 * oneDP);

        setSeek();

    }

    public void setSeek() {
        sBut1 = (Button) findViewById(R.id.sbt1);
        sBut2 = (Button) findViewById(R.id.sbt2);
        sBut3 = (Button) findViewById(R.id.sbt3);
        bBut1 = (Button) findViewById(R.id.bbt1);
        bBut2 = (Button) findViewById(R.id.bbt2);
        bBut3 = (Button) findViewById(R.id.bbt3);
        bBut4 = (Button) findViewById(R.id.bbt4);
        KBut = (Button) findViewById(R.id.bbt5);
        tvD = (TextView) findViewById(R.id.tv_disp);
        tv1 = (TextView) findViewById(R.id.tv1);
        tv2 = (TextView) findViewById(R.id.tv2);
        tv3 = (TextView) findViewById(R.id.tv3);
        sBar1 = (SeekBar)findViewById(R.id.sb1);
        sBar2 = (SeekBar)findViewById(R.id.sb2);
        sBar3 = (SeekBar)findViewById(R.id.sb3);

        // Plays the start, stop and shutter sounds used by onRButton.
        sound = new MediaActionSound();


        // Each bar stores its value for the current Dmode through setS, then passes the bar number
        // and value to the camera view; this also fires when the mode buttons call setProgress.
        sBar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                             @Override
                                             public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                                 setS(1, progress);
                                                 mCameraView.getSeek(1, progress);
                                             }
                                             @Override
                                             public void onStartTrackingTouch(SeekBar seekBar) {
                                             }
                                             @Override
                                             public void onStopTrackingTouch(SeekBar seekBar) {
                                             }
                                         }

        );
        sBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                             @Override
                                             public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                                 setS(2, progress);
                                                 mCameraView.getSeek(2, progress);
                                             }
                                             @Override
                                             public void onStartTrackingTouch(SeekBar seekBar) {
                                             }
                                             @Override
                                             public void onStopTrackingTouch(SeekBar seekBar) {
                                             }
                                         }

        );
        sBar3.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                             @Override
                                             public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                                 setS(3, progress);
                                                 mCameraView.getSeek(3, progress);
                                             }
                                             @Override
                                             public void onStartTrackingTouch(SeekBar seekBar) {
                                             }
                                             @Override
                                             public void onStopTrackingTouch(SeekBar seekBar) {
                                             }
                                         }

        );

    }


    /**
     * Writes one stored value chosen by mode and bar; for example Dmode 3, pos 2, num 70 sets c2
     * to 70. A mode outside 1 to 4 or a pos outside 1 to 3 changes nothing.
     */
    public void setS(int pos,int num){
        if(Dmode == 1){
            if(pos == 1)a1 = num;
            else if(pos == 2)a2 = num;
            else if(pos == 3)a3 = num;
        }
        else if(Dmode == 2){
            if(pos == 1)b1 = num;
            else if(pos == 2)b2 = num;
            else if(pos == 3)b3 = num;
        }
        else if(Dmode == 3){
            if(pos == 1)c1 = num;
            else if(pos == 2)c2 = num;
            else if(pos == 3)c3 = num;
        }
        else if(Dmode == 4){
            if(pos == 1)d1 = num;
            else if(pos == 2)d2 = num;
            else if(pos == 3)d3 = num;
        }
    }


    public void onRButton(View view) {
        if(RecMode == 0) {
            if (ActMode == 0) {
                // StartRec

                // A recorder that cannot be prepared is never started.
                if (!initRec()) {
                    Toast.makeText(this, getResources().getString(R.string.fail), Toast.LENGTH_SHORT).show();
                    return;
                }

                // isRecId is 1 while recording, 0 when stopped and 2 for a still request; it is
                // set before start so the camera view sees the recording state from the first
                // frame.
                mCameraView.isRecId = 1;
                mRecorder.start();

                RBut.setBackgroundResource(R.drawable.mbut10stop);

                // The banner panel is shown while recording, and the interstitial starts loading
                // now so it may be ready when recording stops.
                adView_1 = (AdView) findViewById(R.id.adView1);
                AdRequest adRequest = new AdRequest.Builder().build();
                adView_1.loadAd(adRequest);

                Lay4.setVisibility(View.VISIBLE);

                interstitial1 = new InterstitialAd(getApplicationContext());
                interstitial1.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                AdRequest adRequestI = new AdRequest.Builder().build();
                interstitial1.loadAd(adRequestI);

                sound.play(MediaActionSound.START_VIDEO_RECORDING);

                // The next press in video mode takes the stop branch.
                ActMode = 1;
            } else if (ActMode == 1) {
                // EndRec

                ActMode = 2;

                mCameraView.isRecId = 0;

                // stop throws IllegalStateException if recording never really started; the
                // exception is caught so the finish screen still appears.
                if (mRecorder != null) {
                    try {
                        mRecorder.stop();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }

                sound.play(MediaActionSound.STOP_VIDEO_RECORDING);

                RBut.setVisibility(View.GONE);
                Lay3.setVisibility(View.VISIBLE);

                // The interstitial is shown only if its load has already finished; otherwise
                // nothing is shown. It is never null here because the start branch of the same
                // cycle created it.
                if (interstitial1.isLoaded()) {
                    interstitial1.show();
                }
            }
        }
        else if(RecMode == 1) {
            // Still capture only flags the request; SavePic restores the button background after
            // the image is written.
            RBut.setBackgroundResource(R.drawable.mbut10pstop);
            mCameraView.isRecId = 2;

            sound.play(MediaActionSound.SHUTTER_CLICK);
        }
    }

    /**
     * Leaves the finished screen and returns to the ready state; the next press builds a fresh
     * recorder through initRec.
     */
    public void onT1Button(View view) {
        Lay3.setVisibility(View.GONE);
        Lay4.setVisibility(View.GONE);
        RBut.setVisibility(View.VISIBLE);
        RBut.setBackgroundResource(R.drawable.mbut10);
        ActMode = 0;
    }

    public void onT2Button(View view) {
        String url_more = "https://play.google.com/store/apps/dev?id=0000000000000000000";
        // Opens the page with ACTION_VIEW in whatever app handles the link.
        Intent intent_topMore = new Intent(Intent.ACTION_VIEW, Uri.parse(url_more));
        startActivity(intent_topMore);
    }

    public void onT3Button(View view) {
        finish();
    }

    /**
     * Centres the bottom bar in the space left beside a width w: with ScreenW 1776, density 3 and
     * w 1000, p = (1776 - 480 - 1000 - 10) / 2 = 143 on each side; a p of zero or less leaves the
     * padding unchanged.
     */
    public void setW(int w) {
        int p = (ScreenW - (int)(160 * oneDP) - w - 10) / 2;
        if(p > 0) Layb2.setPadding(p,0,p,0);
    }

    /**
     * Switches between video and still capture and redraws the three affected buttons; the koma
     * flag is cleared both ways so it never carries into the other mode.
     */
    public void onB0aButton(View view) {
        if(RecMode == 0){
            RecMode = 1;
            KBut.setBackgroundResource(R.drawable.mbut9pp);
            view.setBackgroundResource(R.drawable.mbut5);
            RBut.setBackgroundResource(R.drawable.mbut10p);
        }
        else if(RecMode == 1){
            RecMode = 0;
            KBut.setBackgroundResource(R.drawable.mbut9p);
            view.setBackgroundResource(R.drawable.mbut5p);
            RBut.setBackgroundResource(R.drawable.mbut10);
        }
        // Cleared in both directions, so switching capture mode always turns koma off.
        mCameraView.isKoma = false;
        isKoma = false;
    }

    public void onB0cButton(View view) {
        // Only video mode toggles koma; in still mode the press is ignored.
        if(RecMode == 0) {
            if (!isKoma) {
                mCameraView.isKoma = true;
                isKoma = true;
                view.setBackgroundResource(R.drawable.mbut9);
            } else {
                mCameraView.isKoma = false;
                isKoma = false;
                view.setBackgroundResource(R.drawable.mbut9p);
            }
        }
    }
    public void onB1Button(View view) {
        // Dmode is set before setProgress because each setProgress triggers setS, which writes
        // into the current mode's values; in this order it writes back the same numbers.
        Dmode =1;
        ButNavi(Dmode);

        sBar1.setProgress(a1);
        sBar2.setProgress(a2);
        sBar3.setProgress(a3);

        // Sends all three values at once, since the bars' own listeners fire only for bars whose
        // position actually changes.
        mCameraView.getSeek2(a1, a2, a3);
    }
    public void onB2Button(View view) {
        Dmode =2;
        ButNavi(Dmode);

        sBar1.setProgress(b1);
        sBar2.setProgress(b2);
        sBar3.setProgress(b3);

        mCameraView.getSeek2(b1, b2, b3);
    }
    public void onB3Button(View view) {
        Dmode =3;
        ButNavi(Dmode);

        sBar1.setProgress(c1);
        sBar2.setProgress(c2);
        sBar3.setProgress(c3);

        mCameraView.getSeek2(c1, c2, c3);
    }
    public void onB4Button(View view) {
        Dmode =4;
        ButNavi(Dmode);

        sBar1.setProgress(d1);
        sBar2.setProgress(d2);
        sBar3.setProgress(d3);

        mCameraView.getSeek2(d1, d2, d3);
    }
    public void onS1Button(View view) {
        // Colour and grey are exclusive, so selecting one redraws both buttons.
        mCameraView.isGray = false;
        sBut1.setBackgroundResource(R.drawable.mbut6p);
        sBut2.setBackgroundResource(R.drawable.mbut7);
    }
    public void onS2Button(View view) {
        mCameraView.isGray = true;
        sBut2.setBackgroundResource(R.drawable.mbut7p);
        sBut1.setBackgroundResource(R.drawable.mbut6);
    }
    public void onS3Button(View view) {
        // Toggles the camera view's reverse flag, keeping a local copy to choose the next state
        // and background.
        if(isReverse){
            mCameraView.isRev = false;
            isReverse = false;
            sBut3.setBackgroundResource(R.drawable.mbut8);
        }
        else{
            mCameraView.isRev = true;
            isReverse = true;
            sBut3.setBackgroundResource(R.drawable.mbut8p);
        }
    }
    // Highlights the selected mode button and shows its labels
    public void ButNavi(int num){
        // Every mode button is reset to its plain background before the selected one is
        // highlighted; a num outside 1 to 4 leaves all plain and the four labels empty.
        mCameraView.mode = num;
        bBut1.setBackgroundResource(R.drawable.mbut1);
        bBut2.setBackgroundResource(R.drawable.mbut2);
        bBut3.setBackgroundResource(R.drawable.mbut3);
        bBut4.setBackgroundResource(R.drawable.mbut4);

        String texD = "";
        String tex1 = "";
        String tex2 = "";
        String tex3 = "";


        Resources res = getResources();

        if(num == 1){
            bBut1.setBackgroundResource(R.drawable.mbut1p);
            texD = res.getString(R.string.mode1);
            tex1 = res.getString(R.string.seek11);
            tex2 = res.getString(R.string.seek12);
            tex3 = res.getString(R.string.seek13);
        }
        else if(num == 2){
            bBut2.setBackgroundResource(R.drawable.mbut2p);
            texD = res.getString(R.string.mode2);
            tex1 = res.getString(R.string.seek21);
            tex2 = res.getString(R.string.seek22);
            tex3 = res.getString(R.string.seek23);
        }
        else if(num == 3){
            bBut3.setBackgroundResource(R.drawable.mbut3p);
            texD = res.getString(R.string.mode3);
            tex1 = res.getString(R.string.seek31);
            tex2 = res.getString(R.string.seek32);
            tex3 = res.getString(R.string.seek33);
        }
        else if(num == 4){
            bBut4.setBackgroundResource(R.drawable.mbut4p);
            texD = res.getString(R.string.mode4);
            tex1 = res.getString(R.string.seek41);
            tex2 = res.getString(R.string.seek42);
            tex3 = res.getString(R.string.seek43);
        }

        tvD.setText(texD);
        tv1.setText(tex1);
        tv2.setText(tex2);
        tv3.setText(tex3);
    }

    /**
     * A new recorder is made for each recording, after the last one is released. The calls follow
     * MediaRecorder's required order: sources, then profile, then output file, then prepare.
     * Returns false when prepare fails.
     */
    public boolean initRec() {
        if (mRecorder != null)
            mRecorder.release();
        mRecorder = new MediaRecorder();

        // SURFACE means video frames come from a surface the recorder supplies rather than from a
        // camera attached to it; audio comes from the microphone.
        mRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

        // Takes the highest quality profile of the default camera, which sets output format,
        // codecs, frame size and bit rates together.
        CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
        mRecorder.setProfile(profile);

        String path = createFilePath(0);
        mRecorder.setOutputFile(path);

        mRecorder.setOnInfoListener(this);
        mRecorder.setOnErrorListener(this);

        // On failure the new recorder is kept unreleased until the next initRec or onDestroy.
        try {
            mRecorder.prepare();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        // Hand the recorder to the camera view
        mCameraView.setRecorder(mRecorder);
        return true;
    }

    /**
     * Writes the bitmap as JPEG at quality 100; try-with-resources closes the stream, any failure
     * shows a toast, and the still button is redrawn either way.
     */
    public void SavePic(Bitmap bmp) {
        String path = createFilePath(1);
        try (FileOutputStream out = new FileOutputStream(path)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
        } catch (Exception e) {

            String text = getResources().getString(R.string.fail);
            Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
        }
        RBut.setBackgroundResource(R.drawable.mbut10p);
    }

    private String createFilePath(int mode) {

        // The folder is made under the external storage root when missing; the result of mkdir is
        // not checked, so a failure surfaces later when the file is opened.
        File dir = Environment.getExternalStorageDirectory();
        File appDir = new File(dir, "Effect VideoCamera");
        if (!appDir.exists()) {
            appDir.mkdir();
        }

        // Names come from the current time in milliseconds, so two files made in the same
        // millisecond get the same name; mode 1 gives .jpg and every other mode .mp4.
        String name = System.currentTimeMillis() + ".mp4";
        if (mode == 1) name = System.currentTimeMillis() + ".jpg";

        return new File(appDir, name).getAbsolutePath();
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
    }

    /*-------------- checkPermission --------------*/

    public void checkPermission() {
        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the bitwise OR is 0 only when
        // all three permissions are granted.
        if ((ActivityCompat.checkSelfPermission(
                this, Manifest.permission.CAMERA)
                | ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                | ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                != PackageManager.PERMISSION_GRANTED) {

            // The panel stays up until its button, onPButton, requests the permissions.
            LayP.setVisibility(View.VISIBLE);
        } else {
            LayP.setVisibility(View.GONE);
            // The view is enabled here as well as in onResume, because onResume may have run
            // before the grant arrived.
            PermissionOK = true;
            initCam();
            if(mCameraView.mEnabled == false)
            mCameraView.enableView();
        }
    }

    // The permission panel's button; the answer comes back to onRequestPermissionsResult.
    public void onPButton(View view) {
        // The request code 1 is not read back; onRequestPermissionsResult checks the permissions
        // again.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The grant results are ignored and the permissions re-queried, so the panel stays visible
        // while any one is still denied.
        checkPermission();
    }

    /*-------------- OpenCV core --------------*/

    @Override
    public void onCameraViewStarted(int width, int height) {
        // Single-channel buffer sized to the preview; onCameraFrame releases it and overwrites this
        // reference on the first frame.
        mOutputFrame = new Mat(height, width, CvType.CV_8UC1);
    }

    @Override
    public void onCameraViewStopped() {
        // The null test covers a stop that comes before any start.
        if (mOutputFrame != null) {
            mOutputFrame.release();
        }
    }

    @Override
    public Mat onCameraFrame(CameraBridgeViewBase.CvCameraViewFrame inputFrame) {

        // The Mat held so far, first the one allocated in onCameraViewStarted, is released when the
        // camera hands a different one; after the first frame, mOutputFrame refers to the camera's
        // rgba Mat.
        Mat rgba = inputFrame.rgba();
        if (mOutputFrame != rgba) mOutputFrame.release();
        mOutputFrame = rgba;

        // The camera's rgba frame is returned unchanged for the camera view to draw.
        return mOutputFrame;
    }

}
