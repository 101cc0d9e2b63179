/*
 * Routes Handler messages to a CameraFragment held through a WeakReference, so queued messages do
 * not keep the fragment reachable. Each msg.what code maps to one fragment callback, and unknown
 * codes are ignored.
 */
package com.melmelor.toupview;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class WeakHandler extends Handler {
    private final WeakReference<CameraFragment> target;

    public WeakHandler(CameraFragment cf) {
        this.target = new WeakReference<>(cf);
    }

    @Override
    public void handleMessage(Message msg) {
        CameraFragment cf = this.target.get();
        if (cf == null) {
            // The fragment has been collected, so the message is dropped.
            return;
        }
        switch (msg.what) {
            case 1410:
                cf.onPreviewSize(msg.arg1, msg.arg2);
                break;
            case 1415:
                cf.setParam(msg.arg1, msg.arg2);
                break;
            case 1416:
                cf.showOpenFailure();
                break;
            case 1441:
            case 1442:
            case 1443:
                // what is passed on so the fragment can tell the three codes apart.
                cf.onSaveEvent(msg.what);
                break;

            case 1438:
            case 1439:
            case 1440:
                cf.onRecordEvent(msg.what);
                break;
        }
    }
}
