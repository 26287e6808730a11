/*
 * Sets a TextView's typeface from a font file in its context's assets; createFromAsset throws if
 * that file is missing.
 */
package lorrevel.corelib;

import android.graphics.Typeface;
import android.widget.TextView;

public class FontUtils {
	/**
	 * assetPath is relative to the assets folder, e.g. "ubuntu/ubuntu-r.ttf".
	 */
	public static void applyFont(TextView view, String assetPath) {
		view.setTypeface(Typeface.createFromAsset(view.getContext().getAssets(), assetPath));
	}
}
