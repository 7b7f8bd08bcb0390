// Stand-in for com.scandit.datacapture.core.ui.control.TorchSwitchControl (Scandit Data Capture
// SDK); no registry here serves that SDK. A toggle that sets the torch state of the default camera.
package com.scandit.datacapture.core.ui.control;

import android.content.Context;
import android.widget.ToggleButton;

import com.scandit.datacapture.core.source.Camera;
import com.scandit.datacapture.core.source.TorchState;

public class TorchSwitchControl extends ToggleButton {
    public TorchSwitchControl(Context context) {
        super(context);
        setOnCheckedChangeListener((button, on) ->
                Camera.getDefaultCamera().setDesiredTorchState(on ? TorchState.ON : TorchState.OFF));
    }
}
