package app.game;

import com.soltenix.WordShakerAndroidFree.R;

/**
 * The splash title's animation (SplashActivity).
 */
public class AttrIds {
    public static final int attrId = R.anim.splash_title;
}
