// Stand-in for OpenCV's Android Utils, whose native half runs only on a device: matToBitmap does
// the same conversion in Java.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class Utils {

    /**
     * Copies an 8-bit gray, RGB or RGBA Mat into an ARGB_8888 bitmap of the same size.
     */
    public static void matToBitmap(Mat mat, Bitmap bmp) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        if (mat.cols() != w || mat.rows() != h || mat.depth() != CvType.CV_8U) {
            throw new IllegalArgumentException("Mat " + mat + " does not fit a " + w + "x" + h + " bitmap");
        }
        Mat rgba = new Mat();
        switch (mat.channels()) {
            case 1: Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_GRAY2RGBA); break;
            case 3: Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_RGB2RGBA); break;
            case 4: mat.copyTo(rgba); break;
            default: throw new IllegalArgumentException("Mat of " + mat.channels() + " channels");
        }
        byte[] b = new byte[w * h * 4];
        rgba.get(0, 0, b);
        rgba.release();
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (b[4 * i + 3] & 0xff) << 24 | (b[4 * i] & 0xff) << 16 | (b[4 * i + 1] & 0xff) << 8 | (b[4 * i + 2] & 0xff);
        }
        bmp.setPixels(pixels, 0, w, 0, 0, w, h);
    }
}
