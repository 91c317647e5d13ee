package com.dorbefen.locationmanager.http;

import com.android.volley.toolbox.HurlStack;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

class NoRedirectHurlStack extends HurlStack {
    final SyncManager syncManager;

    NoRedirectHurlStack(SyncManager manager) {
        super();
        this.syncManager = manager;
    }

    /**
     * Create an {@link HttpURLConnection} for the specified {@code url} that does not follow redirects.
     */
    @Override
    protected HttpURLConnection createConnection (URL url) throws IOException {
        HttpURLConnection connection = super.createConnection(url);
        connection.setInstanceFollowRedirects(false);
        return connection;
    }
}
