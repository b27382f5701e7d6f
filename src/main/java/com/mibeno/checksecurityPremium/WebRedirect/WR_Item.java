/*
 * One row of the web redirect list: the URL (or host) of a hop and the HTTP response message
 * shown under it by WR_Adapter.
 */
package com.mibeno.checksecurityPremium.WebRedirect;

class WR_Item {

    private String url;
    private String message;

    String getUrl() {
        return url;
    }

    void setUrl(String url) {
        this.url = url;
    }

    String getMessage() {
        return message;
    }

    void setMessage(String message) {
        this.message = message;
    }
}
