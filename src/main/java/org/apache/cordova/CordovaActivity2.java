package org.apache.cordova;

import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A CordovaActivity whose web view is added on top of what the window already holds instead of
 * replacing it, so layers added before and after loadUrl stack around the web page.
 */
public class CordovaActivity2 extends CordovaActivity {

    @Override
    protected void createViews() {
        appView.getView().setId(100);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        addContentView(appView.getView(), lp);

        appView.getView().requestFocusFromTouch();
    }
}
