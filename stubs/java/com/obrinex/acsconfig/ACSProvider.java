/*
 * Stand-in for a provider of the maker's ACS config library, which can't be had here. BeMetrics
 * only names it in ACSConfigManagerListener.
 */
package com.obrinex.acsconfig;

public class ACSProvider {
}
