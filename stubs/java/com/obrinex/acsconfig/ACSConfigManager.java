/*
 * Stand-in: a small working replacement for the manager of the maker's ACS config library, which
 * can't be had here. It fetches nothing: updateConfig hands a config to the listeners as the real
 * manager does after a fetch from its server.
 */
package com.obrinex.acsconfig;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ACSConfigManager {

    private static final List<ACSConfigManagerListener> listeners = new CopyOnWriteArrayList<>();

    private ACSConfigManager() {}

    public static void addListener(ACSConfigManagerListener listener) {
        listeners.add(listener);
    }

    public static void updateConfig(AcsConfig config) {
        for (ACSConfigManagerListener listener : listeners) {
            listener.didUpdateConfigForProviders(config, config.getProvidersKeys());
        }
    }
}
