package ui;

import com.soltenix.WordShakerAndroidFree.R;

/**
 * Menu resource ids.
 */
public class MenuIds {
    public static final int main = R.menu.main;
}
