// Stand-in for com.scandit.datacapture.core.common.async.Callback (Scandit Data Capture SDK); no
// registry here serves that SDK. Told when an asynchronous change is done.
package com.scandit.datacapture.core.common.async;

public interface Callback<T> {
    void run(T result);
}
