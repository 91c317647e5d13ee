/*
 * Runnable that plays one tone of the given type for 1000 ms on the tone generator shared through
 * BackgroundGeolocation.
 */
package com.dorbefen.locationmanager.adapter;

import android.media.ToneGenerator;

import com.dorbefen.locationmanager.TSLog;

final class PlayToneTask implements Runnable {
    final int toneType;
    PlayToneTask(int type) {
        toneType = type;
    }
    @Override
    public void run() {
        ToneGenerator toneGenerator = BackgroundGeolocation.getToneGenerator();
        try {
            // The second argument is the duration in milliseconds; startTone returns without
            // waiting for the tone to end.
            toneGenerator.startTone(toneType, 1000);
        } catch (java.lang.RuntimeException e) {
            // Release and drop the shared tone generator after a failure
            toneGenerator.release();
            BackgroundGeolocation.toneGenerator = null;
            TSLog.w(StringDecryptor.decrypt("") + e.getMessage());
        }
    }
}
