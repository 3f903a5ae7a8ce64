/*
 * Stand-in for the maker's ads status handler, which can't be had here. BeMetrics only hands it
 * on to Session; nothing of it is called.
 */
package com.obrinex.analytics;

public class AdStatus {
}
