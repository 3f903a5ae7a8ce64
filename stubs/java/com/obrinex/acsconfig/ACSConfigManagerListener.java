/*
 * Stand-in: a small working replacement for the listener of the maker's ACS config library, which
 * can't be had here.
 */
package com.obrinex.acsconfig;

import java.util.List;

public interface ACSConfigManagerListener {

    void didFetchConfigForProviders(AcsConfig config, List<ACSProvider> providers);

    void didUpdateConfigForProviders(AcsConfig config, List<String> providers);

    void didFailToFetchConfigWithErrorForProviders(String error, List<ACSProvider> providers);
}
