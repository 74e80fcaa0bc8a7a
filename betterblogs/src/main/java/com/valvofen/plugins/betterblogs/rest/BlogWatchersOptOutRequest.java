/*
 * Mutable holder for the user key an opt-out request carries, null until set.
 */
package com.valvofen.plugins.betterblogs.rest;

public class BlogWatchersOptOutRequest {
    private String userKey;

    public String getUserKey() {
        return userKey;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }
}
