// Stand-in for OpenCV's JavaCameraView: the camera is a device, so this opens
// android.hardware.Camera, takes its NV21 preview frames, turns each into an RGBA Mat and hands it
// to deliverAndDrawFrame.
package org.opencv.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.util.AttributeSet;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * Ignores connectCamera's width and height and keeps the camera's current preview size, and
 * delivers each frame on the preview-callback thread, whereas OpenCV's JavaCameraView picks a size
 * and uses a worker thread.
 */
public abstract class JavaCameraView extends CameraBridgeViewBase implements Camera.PreviewCallback {

    protected Camera mCamera;

    public JavaCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean connectCamera(int width, int height) {
        mCamera = Camera.open();
        if (mCamera == null) {
            return false;
        }
        Camera.Size size = mCamera.getParameters().getPreviewSize();
        mFrameWidth = size.width;
        mFrameHeight = size.height;
        mCacheBitmap = Bitmap.createBitmap(mFrameWidth, mFrameHeight, Bitmap.Config.ARGB_8888);
        mCamera.setPreviewCallback(this);
        mCamera.startPreview();
        return true;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Mat yuv = new Mat(mFrameHeight + mFrameHeight / 2, mFrameWidth, CvType.CV_8UC1);
        yuv.put(0, 0, data);
        final Mat rgba = new Mat();
        Imgproc.cvtColor(yuv, rgba, Imgproc.COLOR_YUV2RGBA_NV21, 4);
        yuv.release();
        deliverAndDrawFrame(new CvCameraViewFrame() {
            @Override
            public Mat rgba() {
                return rgba;
            }
        });
    }
}
