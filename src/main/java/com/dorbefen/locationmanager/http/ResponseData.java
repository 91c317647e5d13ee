/*
 * Holds an HTTP status code and the body, decoded as a String with the platform default charset.
 */
package com.dorbefen.locationmanager.http;

public class ResponseData {
    public int statusCode;
    /**
     * Stays empty when the response carried no data.
     */
    public String body = "";

    public ResponseData(int statusCode, byte[] data) {
        super();
        this.statusCode = statusCode;
        if (data != null) {
            this.body = new String(data);
        }
    }
}
