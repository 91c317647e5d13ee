/*
 * Deletes stored location records on a background thread. It deletes one record by uuid when a
 * uuid was given and every record otherwise, then reports to the TSCallback: success with the uuid
 * or true, or an error when the single delete fails.
 */
package com.dorbefen.locationmanager.adapter;

class DestroyLocationTask implements Runnable {
    final BackgroundGeolocation geolocation;
    private String uuid;
    private TSCallback callback;

    /**
     * Setting uuid makes run take the single-record branch.
     */
    public DestroyLocationTask(BackgroundGeolocation client, String uuid, TSCallback callback) {
        super();
        this.geolocation = client;
        this.uuid = uuid;
        this.callback = callback;
    }
    /**
     * Leaves uuid null, so run clears every stored record.
     */
    public DestroyLocationTask(BackgroundGeolocation client, TSCallback callback) {
        super();
        this.geolocation = client;
        this.callback = callback;
    }

    public void run() {
        if (this.uuid != null) {
            if (BackgroundGeolocation.getLocationDAO(this.geolocation.context).destroy(this.uuid)) {
                this.callback.success(this.uuid);
            } else {
                this.callback.error(StringDecryptor.decrypt(""));
            }
        } else {
            // The result of deleteAll is not checked, so success(true) is reported whatever
            // happens.
            BackgroundGeolocation.getLocationDAO(this.geolocation.context).deleteAll();
            this.callback.success(true);
        }
    }
}
