/*
 * Gives other packages the generated id of the preferences XML.
 */
package app.ui;

import com.soltenix.WordShakerAndroidFree.R;

/**
 * XML resource ids.
 */
public class XmlIds {
    public static final int preferences = R.xml.preferences;
}
