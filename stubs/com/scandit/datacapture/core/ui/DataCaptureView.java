// Stand-in for com.scandit.datacapture.core.ui.DataCaptureView (Scandit Data Capture SDK); no
// registry here serves that SDK. The preview of a context: with no camera image it is a plain dark
// frame that holds the controls and the app's overlay views.
package com.scandit.datacapture.core.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.scandit.datacapture.core.capture.DataCaptureContext;

public class DataCaptureView extends FrameLayout {
    /** Only named as the type of setZoomGesture's argument. */
    public interface ZoomGesture {
    }

    private DataCaptureView(Context context) {
        super(context);
        setBackgroundColor(Color.DKGRAY);
    }

    public static DataCaptureView newInstance(Context context, DataCaptureContext dataCaptureContext) {
        return new DataCaptureView(context);
    }

    public void addControl(View control) {
        addView(control, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }

    /** There is no camera image to zoom, so the gesture is not used. */
    public void setZoomGesture(ZoomGesture zoomGesture) {
    }
}
