/*
 * Stand-in for the support library v7 Toolbar, which no reachable registry serves:
 * a bar that shows the title it is given.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView here; the real Toolbar is a ViewGroup.
 */
public class Toolbar extends TextView {

	public Toolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTitle(int resId) {
		setText(resId);
	}
}
