/*
 * When run, marks its request as timed out and finishes it, sending finish down its timeout path.
 */
package com.dorbefen.locationmanager.location;

class TimeoutRunnable implements Runnable {
    final TimedLocationRequest request;

    TimeoutRunnable(TimedLocationRequest aRequest) {
        request = aRequest;
    }

    @Override
    public void run() {
        request.timedOut = true;
        request.finish();
    }
}
