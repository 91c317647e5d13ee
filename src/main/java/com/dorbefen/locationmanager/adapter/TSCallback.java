/*
 * The answer channel for every asynchronous call: one method for a result and one for an error.
 * Both are untyped, so each caller must know what to cast; PaceUpdateCallback, for example, casts
 * its result to Location.
 */
package com.dorbefen.locationmanager.adapter;

public interface TSCallback {
    void success(Object result);
    void error(Object error);
}
