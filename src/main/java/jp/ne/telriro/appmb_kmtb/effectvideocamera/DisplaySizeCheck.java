package jp.ne.telriro.appmb_kmtb.effectvideocamera;

import android.graphics.Point;
import android.view.View;

/**
 * Reads the laid-out size of a view; zero before the first layout.
 */
public class DisplaySizeCheck {

    /**
     * Makes a new Point on each call, so callers may change it.
     */
    public static Point getViewSize(View view) {
        return new Point(view.getWidth(), view.getHeight());
    }
}
