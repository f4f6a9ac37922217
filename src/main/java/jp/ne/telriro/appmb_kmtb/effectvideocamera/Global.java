/*
 * Shares the main activity and one time-seeded Random across the app.
 */
package jp.ne.telriro.appmb_kmtb.effectvideocamera;

import java.util.Random;

public class Global {
    static public MainActivity mainactivity;
    static public Random rand = new Random(System.currentTimeMillis());

}
