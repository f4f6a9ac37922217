/*
 * Draws each camera frame from the OpenCV preview through one of four effects chosen by mode, then
 * paints the result on the view's own surface and, when asked, on a MediaRecorder surface or into
 * a still handed to the main activity for saving. The slider values s1 to s3 and the flags isGray,
 * isRev and isKoma are set from outside through public fields or getSeek/getSeek2, and they are
 * read once per frame. Display and recording rectangles are sized on the first drawn frame after
 * TSide and TBelow are set, guarded by isHoji and isHoji2. isRecId selects recording (1) or a
 * one-shot save (2).
 */
package jp.ne.telriro.appmb_kmtb.effectvideocamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Surface;

import java.util.Random;

import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.JavaCameraView;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class CameraViewCV extends JavaCameraView {

    /**
     * Bound to the looper of the thread that constructs the view, so activity calls posted here
     * run there and not on the frame-delivery thread.
     */
    private Handler mHandler = new Handler();  //ハンドラークラスをメンバ変数として保持
    protected MediaRecorder mRecorder;
    /**
     * Recorder input surface, drawn into only while isRecId is 1.
     */
    protected Surface mSurface = null;

    /**
     * While either target size is 0, deliverAndDrawFrame draws nothing.
     */
    public int TSide = 0;           //画面サイズ配置用横幅
    public int TBelow = 0;          //画面サイズ配置用縦幅
    public int PcanvasW = 0;    //画面サイズ（横） 計算後の値
    public int PcanvasH = 0;    //画面サイズ（縦） 計算後の値
    /**
     * Fit scale from the camera frame to the PcanvasW x PcanvasH area, fixed on the first drawn
     * frame.
     */
    public float cScale = 1;       //計算後画面拡大率
    /**
     * Clearing it makes the next frame recompute rectPc, rectPp, PcanvasW/H and cScale.
     */
    public boolean isHoji = false;  //画面サイズをセットする為のフラグ
    /**
     * Clearing it makes the next recorded frame recompute rectRp.
     */
    public boolean isHoji2 = false; //画面サイズをセットする為のフラグ（録画キャンバス）
    /**
     * 1 copies each frame to the recorder surface, 2 saves the next frame once and is then reset
     * to 0, and other values do neither.
     */
    public int isRecId = 0;

    public int mode = 1;        //エフェクトのモード
    public boolean isGray = false;    //グレースケールにするフラグ
    public boolean isRev = false;    //色反転フィルターをかけるフラグ
    public boolean isKoma = false;    //コマ送りフラグ
    public int KomaCount = 0;           //コマ送り用カウント
    public Bitmap KomaBitmap = null;    //コマ送り用画像

    /**
     * Each mode maps these slider values to its own parameters in deliverAndDrawFrame.
     */
    public int s1 = 65;     //シークバーの値
    public int s2 = 30;
    public int s3 = 40;

    /**
     * Shake offset in -6..5, shared by the preview, the recording and the still of the same frame
     * in mode 3.
     */
    private int Eposi = 0;  //エフェクト用の変数


    Rect rectRp;    //録画キャンバス用rect
    Rect rectMp;    //エフェクト用rect


    //切り抜き用Rect
    Rect[] rectMc;

    /**
     * Crop of bm3 and full rect of bm4 for the film and background overlays; both are sized from
     * bm1.
     */
    Rect rectMCc;
    Rect rectMCc2;

    Rect rectPc;                    //カメラ用canvas rect
    Rect rectPp;                    //画面表示用Canvas rect
    /**
     * Carries the film overlay alpha, set in the preview pass and reused for recording and stills.
     */
    private Paint p = new Paint();

    private Random rand = Global.rand;

    private Bitmap bm1 = BitmapFactory.decodeResource(getResources(), R.drawable.vin7);//ロゴ字
    private Bitmap bm2 = BitmapFactory.decodeResource(getResources(), R.drawable.vin8);//ロゴ字 白
    private Bitmap bm3 = BitmapFactory.decodeResource(getResources(), R.drawable.vin9);//フィルム
    private Bitmap bm4 = BitmapFactory.decodeResource(getResources(), R.drawable.vin10);//背景

    //録画用surface設定

    public void setRecorder(MediaRecorder rec) {
        mRecorder = rec;

        // mSurface is refreshed only for a non-null recorder, and getSurface needs a recorder
        // already prepared with a surface video source.
        if(mRecorder != null){
            mSurface = mRecorder.getSurface();
        }

    }


    //シークバー値取得
    public void getSeek(int seekId,int value){
        // Ids other than 1, 2 or 3 are ignored.
        if(seekId == 1){
            s1 = value;
        }
        if(seekId == 2){
            s2 = value;
        }
        if(seekId == 3){
            s3 = value;
        }
    }
    public void getSeek2(int seek1,int seek2,int seek3){
            s1 = seek1;
            s2 = seek2;
            s3 = seek3;
    }

    //コンストラクタ
    public CameraViewCV(Context context, AttributeSet attrs) {
        super(context, attrs);

        // All crop windows are measured from bm1's size, and each rectMc window is 80% of it at a
        // different offset. Example: a 1000x500 bm1 gives rectMc[0] = (80, 50, 880, 450).
        float w = bm1.getWidth();
        float h = bm1.getHeight();
        float wL = w * 0.8f;
        float hL = h * 0.8f;

        // Seven windows, so rectMc[Math.abs(Eposi)] with Eposi in -6..5 is always in range.
        rectMc = new Rect[7];
        rectMc[0] = new Rect((int)(w*0.08f), (int)(h*0.1f), (int)(w*0.08f+wL), (int)(h*0.1f+hL));
        rectMc[1] = new Rect((int)(w*0.05f), (int)(h*0.08f), (int)(w*0.05f+wL), (int)(h*0.08f+hL));
        rectMc[2] = new Rect((int)(w*0), (int)(h*0.2f), (int)(w*0+wL), (int)(hL));
        rectMc[3] = new Rect((int)(w*0.11f), (int)(h*0.05f), (int)(w*0.11f+wL), (int)(h*0.05f+hL));
        rectMc[4] = new Rect((int)(w*0.09f), (int)(h*0.07f), (int)(w), (int)(h*0.07f+hL));
        rectMc[5] = new Rect((int)(w*0.2f), (int)(h*0.0f), (int)(w*0.2f+wL), (int)(hL));
        rectMc[6] = new Rect((int)(w*0.13f), (int)(h*0.11f), (int)(w*0.13f+wL), (int)(h*0.11f+hL));

        rectMCc = new Rect((int)(w*0.1f), (int)(h*0.1f), (int)(w*0.9f), (int)(h*0.9f));
        rectMCc2 = new Rect(0, 0, (int)(w), (int)(h));

    }


    //カメラから取得した画面をCanvasに描画するのはこのメソッド
    @Override
    protected void deliverAndDrawFrame(CameraBridgeViewBase.CvCameraViewFrame frame) {
        Mat modified;


        // When a listener is set, its result replaces the raw RGBA frame.
        if (mListener != null) {
            modified = mListener.onCameraFrame(frame);
        } else {
            modified = frame.rgba();
        }
        boolean bmpValid = true;
        if (modified != null) {
            try {
                // If the conversion fails, the frame is dropped at the check below.
                Utils.matToBitmap(modified, mCacheBitmap);
            } catch(Exception e) {
                bmpValid = false;
            }
        }
        // Settings are read once so the whole frame uses one consistent set even if another thread
        // changes them mid-frame.
        int modeC = mode;
        int seek1 = s1;
        int seek2 = s2;
        int seek3 = s3;
        boolean isgray = isGray;
        boolean iskoma = isKoma;
        boolean isrev = isRev;
        if(!bmpValid){
            return;
        }
        else if(bmpValid && mCacheBitmap != null && TSide !=0 && TBelow != 0) {
            // lockCanvas returns null when the surface is not ready, and the frame is then
            // dropped.
            Canvas canvasP = getHolder().lockCanvas();
            if (canvasP != null) {
                // Clears the previous frame, since the picture may not cover the whole canvas.
                canvasP.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                if (!isHoji) {
                    //キャンバスサイズと画像サイズが合うか判別
                    rectPc = new Rect(0, 0, mFrameWidth, mFrameHeight);
                    // rate is the larger of rw and rh when the canvas is at least TSide x TBelow,
                    // and the smaller one otherwise; PcanvasW/H are the canvas size times rate.
                    float rw = (float) TSide / (canvasP.getWidth());
                    float rh = (float) TBelow / (canvasP.getHeight());
                    float rate = 1;

                    if(canvasP.getWidth() >= TSide & canvasP.getHeight() >= TBelow){
                        //twをph合わせ rate rw <= rh
                        if(rw <= rh){
                            rate = rh;
                        }
                        else {
                            rate = rw;
                        }
                    }
                    else if(canvasP.getWidth() < TSide & canvasP.getHeight() >= TBelow){
                        //ph rate rw >> rh
                        rate = rh;
                    }
                    else if(canvasP.getWidth() >= TSide & canvasP.getHeight() < TBelow){
                        //pw rate rw << rh
                        rate = rw;
                    }
                    else{
                        //twをph合わせ rate rw >= rh
                        if(rw >= rh){
                            rate = rh;
                        }else{
                            rate = rw;
                        }
                    }
                    PcanvasW = (int) (canvasP.getWidth() * rate);
                    PcanvasH = (int) (canvasP.getHeight() * rate);
                    //拡大率を求める
                    float rwp = (float) PcanvasW / (mFrameWidth);
                    float rhp = (float) PcanvasH / (mFrameHeight);

                    if(PcanvasW >= mFrameWidth & PcanvasH >= mFrameHeight){
                        if(rwp <= rhp){
                            cScale = rwp;
                        }
                        else {
                            cScale = rhp;
                        }
                    }
                    else if(PcanvasW < mFrameWidth & PcanvasH >= mFrameHeight){
                        cScale = rwp;
                    }
                    else if(PcanvasW >= mFrameWidth & PcanvasH < mFrameHeight){
                        cScale = rhp;
                    }else{
                        if(rwp <= rhp){
                            cScale = rwp;
                        }else{
                            cScale = rhp;
                        }
                    }

                    //画像表示のためのrect登録
                    rectPp = new Rect(0, 0, (int)(mFrameWidth * cScale), (int)(mFrameHeight * cScale));

                    //メインスレッドに新しいrunnableを投げ縦幅を変更させる
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Global.mainactivity.setW((int)(mFrameWidth*cScale));
                        }
                    });
                    //これでサイズ合わせ終了
                    isHoji = true;
                }

                Mat Bmat = new Mat();
                Mat Emat = new Mat();
                // Bmat is a scratch copy that the effects may blur or convert, and Emat receives
                // each mode's result.
                modified.copyTo(Bmat);//オリジナル画像

                if(modeC == 1){
                    Mat m1 = new Mat();
                    Mat m2 = new Mat();
                    Mat m3 = new Mat();
                    // Mode 1 builds an edge-like mask from a global and an adaptive threshold and
                    // applies it over the blurred image.
                    Imgproc.blur(Bmat, Bmat, new Size(5, 5)); //ぼかし
                    // Makes Bmat three channels so it matches m3 after GRAY2BGR in bitwise_and.
                    Imgproc.cvtColor(Bmat, Bmat, Imgproc.COLOR_RGBA2RGB);//アルファチャンネルを除去

                    Mat gray = new Mat();
                    Imgproc.cvtColor(Bmat, gray, Imgproc.COLOR_RGB2GRAY);
                    // a1 is both the global threshold and the adaptive block size. With s1 65, s2
                    // 30 and s3 40 this gives a1 35, C 6 and maxval 235.
                    int a1 = (int)(seek1 * 0.5f) + 3;
                    int a2 = (int)(seek2 * 0.1f) + 3;
                    // adaptiveThreshold requires an odd block size.
                    if(a1 % 2 == 0){a1++;}//偶数の場合は奇数に変更
                    float a3 = 255 - (int)(seek3 * 0.5f);
                    Imgproc.threshold(gray, m1, a1, a3, Imgproc.THRESH_BINARY);
                    Imgproc.adaptiveThreshold(gray, m2, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, a1, a2);
                    // A pixel survives only where both masks are nonzero.
                    Core.bitwise_and(m1, m2, m3);
                    if (!isgray) {
                        Imgproc.cvtColor(m3, m3, Imgproc.COLOR_GRAY2BGR);
                        Core.bitwise_and(m3, Bmat, Emat); //加える
                    } else {
                        // In the gray path both operands are single channel, so no conversion is
                        // needed.
                        Core.bitwise_and(m3, gray, Emat); //加える grayの場合
                    }
                    if (isrev) {
                        Core.bitwise_not(Emat, Emat); //色反転
                    }
                    m1.release();
                    m2.release();
                    m3.release();
                    gray.release();

                } else if(modeC == 2){
                    // Mode 2 is an adaptive-threshold sketch; with s1 65, a1 is 16 and is bumped
                    // to 17.
                    int a1 = (int)(seek1 * 0.2f) + 3;
                    int a2 = (int)(seek2 * 0.1f) + 3;
                    if(a1 % 2 == 0){a1++;}//偶数の場合は奇数に変更

                    Mat gray = new Mat();
                    Imgproc.cvtColor(Bmat, gray, Imgproc.COLOR_RGB2GRAY);
                    Imgproc.adaptiveThreshold(gray, Emat, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, a1, a2);
                    gray.release();

                    int a3 = 0;
                    int a4 = 0;
                    int a5 = 0;
                    // The s3 bands pick which channel gets +255: below 25 none, 25 to 49 the
                    // first, 50 to 74 the second, 75 and up the third. The addition saturates, so
                    // dark lines take that pure color and white stays white.
                    if (seek3 < 25) {
                        a3 = 0;
                        a4 = 0;
                        a5 = 0;
                    } else if (seek3 < 50) {
                        a3 = 255;
                    } else if (seek3 < 75) {
                        a4 = 255;
                    } else {
                        a5 = 255;
                    }
                    if (isgray) {
                        // Inverts the binary image so the lines become white on black.
                        Core.absdiff(Emat, new Scalar(255.0, 255.0, 255.0), Emat);     //gray反転
                    }
                    // Four channels, so the color Scalar lines up with the RGBA layout.
                    Imgproc.cvtColor(Emat, Emat, Imgproc.COLOR_GRAY2RGBA);
                    Core.add(Emat, new Scalar(a3, a4, a5), Emat);//色付け
                    if (isrev) {
                        Core.bitwise_not(Emat, Emat); //色反転
                    }

                } else if (modeC == 3){
                    // Mode 3 shifts the first channel by +10*a1 and the second and third by -5*a1
                    // and -20*a1, saturating. s1 65 gives a1 6 and (60, -30, -120).
                    int a1 = (int)(seek1 * 0.1f);
                    if (!isgray) {
                        Bmat.copyTo(Emat);
                        Core.add(Emat, new Scalar(a1 * 15 - (a1 * 5), a1 * -5, (a1 * -15) - (a1 * 5), 0), Emat);//色味
                    } else {
                        //gray
                        Mat gray = new Mat();
                        Imgproc.cvtColor(Bmat, gray, Imgproc.COLOR_RGB2GRAY);
                        Imgproc.cvtColor(gray, Emat, Imgproc.COLOR_GRAY2RGBA);
                        gray.release();
                        Core.add(Emat, new Scalar(a1 * 15 - (a1 * 5), a1 * -5, (a1 * -15) - (a1 * 5), 0), Emat);//色味
                    }

                } else if (modeC == 4){
                    // Mode 4 adds s1, s2 and s3 directly to the first three channels and leaves
                    // alpha unchanged.
                    int a1 = seek1;
                    int a2 = seek2;
                    int a3 = seek3;
                    if (!isgray) {
                        Bmat.copyTo(Emat);
                        Core.add(Emat, new Scalar(a1, a2, a3, 0), Emat);//色味
                    } else {
                        //gray
                        Mat gray = new Mat();
                        Imgproc.cvtColor(Bmat, gray, Imgproc.COLOR_RGB2GRAY);
                        Imgproc.cvtColor(gray, gray, Imgproc.COLOR_GRAY2RGBA);
                        gray.copyTo(Emat);
                        gray.release();
                        Core.add(Emat, new Scalar(a1, a2, a3, 0), Emat);//色味
                    }

                    if (isrev) {
                        Core.bitwise_not(Emat, Emat); //色反転
                    }
                }

                Bitmap bmp;
                // A fresh bitmap is made when KomaCount is 0 and is repeated while the count runs
                // 1 to 5, so one new picture is held for six frames.
                if(iskoma){
                    //コマ送り判別
                    if(KomaCount == 0){
                        bmp =  Bitmap.createBitmap(Emat.width(), Emat.height(), Bitmap.Config.ARGB_8888);
                        Utils.matToBitmap(Emat, bmp);
                        KomaBitmap = bmp;
                        KomaCount = 1;
                    }
                    else if(KomaCount < 5){
                        bmp = KomaBitmap;
                        KomaCount++;
                    }else{
                        bmp = KomaBitmap;
                        KomaCount = 0;
                    }
                }else{
                    bmp =  Bitmap.createBitmap(Emat.width(), Emat.height(), Bitmap.Config.ARGB_8888);
                    Utils.matToBitmap(Emat, bmp);
                }
                // bmp holds its own pixels, so the mats can be freed before drawing.
                Bmat.release();
                Emat.release();

                if(modeC==3){
                    //揺れ効果なのでrectMPに描画
                    Eposi = (rand.nextInt(12)-6);
                    int a3 = seek3;
                    rectMp = new Rect(0, Eposi*a3, (int)(mFrameWidth*cScale), (int)(mFrameHeight*cScale)+(Eposi*a3));
                    canvasP.drawBitmap(bmp, rectPc, rectMp, null);

                    //ロゴ字描画 通常（文字黒）か反転（文字白）か
                    if(!isrev){
                        // abs(Eposi) selects one of the seven logo crops, so the logo jitters
                        // along with the picture.
                        canvasP.drawBitmap(bm1, rectMc[Math.abs(Eposi)], rectMp, null);
                    } else {
                        canvasP.drawBitmap(bm2, rectMc[Math.abs(Eposi)], rectMp, null);
                    }

                    canvasP.drawBitmap(bm4, rectMCc2, rectMp, null);
                    int a2 = (int)(seek2 * 0.1f);
                    // Film alpha is 5 + 25 * (s2 / 10), so s2 30 gives 80.
                    p.setAlpha(5 + (a2*25)); //フィルムの濃度
                    canvasP.drawBitmap(bm3, rectMCc, rectMp, p);

                } else {
                    //普通の描画（rectPPに描画）
                    canvasP.drawBitmap(bmp, rectPc, rectPp, null);

                }


                //canvas表示終了
                getHolder().unlockCanvasAndPost(canvasP);//---------------------------------------------------

                //--------------------録画部---------------------

                //録画の書き込み
                if(mRecorder != null & isRecId == 1){
                    // Requires mSurface from setRecorder. The recorder canvas gets the frame at
                    // its native size, not scaled by cScale.
                    Canvas canvasR = mSurface.lockCanvas(null);
                    canvasR.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    if(!isHoji2){
                        // Centers the frame once; a 1920x1080 recorder canvas and a 1280x720 frame
                        // give (320, 180, 1600, 900).
                        rectRp = new Rect((canvasR.getWidth()-mFrameWidth)/2, (canvasR.getHeight()-mFrameHeight)/2, ((canvasR.getWidth()-mFrameWidth)/2)+mFrameWidth, (((canvasR.getHeight()-mFrameHeight)/2)+mFrameHeight));
                        isHoji2 = true;
                    }


                    if(modeC==3){
                        //揺れ効果は別処理
                        int a3 = seek3;
                        // The same centered rect, shifted by the Eposi offset chosen for the
                        // preview, so the recording matches what was shown.
                        Rect rectPP = new Rect((canvasR.getWidth()-mFrameWidth)/2, ((canvasR.getHeight()-mFrameHeight)/2)+(Eposi*a3), ((canvasR.getWidth()-mFrameWidth)/2)+mFrameWidth, (((canvasR.getHeight()-mFrameHeight)/2)+mFrameHeight)+(Eposi*a3));
                        canvasR.drawBitmap(bmp, rectPc, rectPP, null);
                        if(!isrev){
                            canvasR.drawBitmap(bm1, rectMc[Math.abs(Eposi)], rectPP, null);
                        } else {
                            canvasR.drawBitmap(bm2, rectMc[Math.abs(Eposi)], rectPP, null);
                        }
                        canvasR.drawBitmap(bm4, rectMCc2, rectPP, null);
                        // p still holds the alpha set in the preview pass.
                        canvasR.drawBitmap(bm3, rectMCc, rectPP, p);
                    } else {
                        //録画情報を描画
                        canvasR.drawBitmap(bmp, rectPc, rectRp, null);

                    }

                    mSurface.unlockCanvasAndPost(canvasR);
                }

                //----------画像保存処理------------
                if(isRecId == 2){
                    if(modeC==3) {
                        // The mode 3 overlays are drawn into bmp itself across its full size, so
                        // the saved picture carries the logo, background and film.
                        Canvas pcanvas = new Canvas(bmp);
                        Rect rectP = new Rect(0, 0, pcanvas.getWidth(), pcanvas.getHeight());

                        if(!isrev){
                            pcanvas.drawBitmap(bm1, rectMc[Math.abs(Eposi)], rectP, null);
                        } else {
                            pcanvas.drawBitmap(bm2, rectMc[Math.abs(Eposi)], rectP, null);
                        }
                        pcanvas.drawBitmap(bm4, rectMCc2, rectP, null);
                        pcanvas.drawBitmap(bm3, rectMCc, rectP, p);
                    }
                    //画像保存はメインスレッドで管理
                    final Bitmap bitmap = bmp;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Global.mainactivity.SavePic(bitmap); //外部から保存メソッド呼び出し
                        }
                    });

                    // Reset so only one still is saved per request.
                    isRecId = 0;

                }

            }
        }
    }
}
