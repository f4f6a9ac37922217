// Stand-in for OpenCV's Android camera bridge, with only the members this app uses: OpenCV's own
// class keeps them private and needs a device. The screen surface is a stand-in too: getHolder()
// gives a holder whose canvas draws into a bitmap the size of the view (null while the view has no
// size), since the host's SurfaceView holder gives no canvas.
package org.opencv.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.opencv.core.Mat;

public abstract class CameraBridgeViewBase extends SurfaceView {

    public interface CvCameraViewFrame {
        Mat rgba();
    }

    public interface CvCameraViewListener2 {
        void onCameraViewStarted(int width, int height);

        void onCameraViewStopped();

        Mat onCameraFrame(CvCameraViewFrame inputFrame);
    }

    protected CvCameraViewListener2 mListener;
    protected Bitmap mCacheBitmap;
    protected int mFrameWidth;
    protected int mFrameHeight;
    public boolean mEnabled;

    private final ScreenHolder mScreenHolder = new ScreenHolder();

    public CameraBridgeViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCvCameraViewListener(CvCameraViewListener2 listener) {
        mListener = listener;
    }

    /**
     * Opens the camera and tells the listener the frame size.
     */
    public void enableView() {
        mEnabled = true;
        // This connects at once, even before layout at zero size, whereas OpenCV's waits until the
        // surface exists.
        if (connectCamera(getWidth(), getHeight()) && mListener != null) {
            mListener.onCameraViewStarted(mFrameWidth, mFrameHeight);
        }
    }

    @Override
    public SurfaceHolder getHolder() {
        return mScreenHolder;
    }

    protected abstract boolean connectCamera(int width, int height);

    /**
     * This is abstract here, so subclasses must draw; OpenCV's own draws the frame to the screen
     * itself.
     */
    protected abstract void deliverAndDrawFrame(CvCameraViewFrame frame);

    private class ScreenHolder implements SurfaceHolder {
        private Bitmap mScreen;

        @Override
        public Canvas lockCanvas() {
            if (getWidth() == 0 || getHeight() == 0) {
                return null;
            }
            if (mScreen == null || mScreen.getWidth() != getWidth() || mScreen.getHeight() != getHeight()) {
                mScreen = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            }
            return new Canvas(mScreen);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, getWidth(), getHeight());
        }

        @Override
        public Surface getSurface() {
            return null;
        }

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void addCallback(Callback callback) {
        }

        @Override
        public void removeCallback(Callback callback) {
        }

        @Override
        public void setType(int type) {
        }

        @Override
        public void setFixedSize(int width, int height) {
        }

        @Override
        public void setSizeFromLayout() {
        }

        @Override
        public void setFormat(int format) {
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }
    }
}
