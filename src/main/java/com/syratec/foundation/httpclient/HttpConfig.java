package com.syratec.foundation.httpclient;

import org.apache.commons.lang3.StringUtils;

/**
 * The URL of an HTTP call and the basic authentication credentials, if any.
 */
public class HttpConfig {
    private final String url;
    private final String userName;
    private final String password;

    /**
     * Values are stored as given. A null or empty user name or password means no basic auth is
     * sent.
     */
    public HttpConfig(String url, String userName, String password) {
        this.url = url;
        this.userName = userName;
        this.password = password;
    }

    public String getUrl() { return url; }

    public String getUserName() { return userName; }

    public String getPassword() { return password; }

    /**
     * @return true if both the user name and the password are given
     */
    public boolean hasLoginInfo() {
        // A blank but non-empty value such as a single space still counts as given.
        return StringUtils.isNoneEmpty(userName, password);
    }
}
