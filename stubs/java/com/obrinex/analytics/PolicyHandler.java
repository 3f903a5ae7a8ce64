/*
 * Stand-in for the maker's privacy-policy handler, which can't be had here. It has no consent
 * dialog, so the status it holds stays unknown.
 */
package com.obrinex.analytics;

public class PolicyHandler {

    private final String policyStatus = "unknown";

    public String getPolicyStatus() {
        return policyStatus;
    }
}
