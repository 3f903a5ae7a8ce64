/*
 * Stand-in: a small working replacement for the config of the maker's ACS config library, which
 * can't be had here. It holds each provider's config version.
 */
package com.obrinex.acsconfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AcsConfig {

    private final Map<String, String> versions;

    /**
     * @param versions each provider's key with its config version.
     */
    public AcsConfig(Map<String, String> versions) {
        this.versions = versions;
    }

    public List<String> getProvidersKeys() {
        return new ArrayList<>(versions.keySet());
    }

    public ProviderConfig getConfigForProvidersKeys(String key) {
        return new ProviderConfig(versions.get(key));
    }

    public static class ProviderConfig {

        private final String version;

        ProviderConfig(String version) {
            this.version = version;
        }

        public String getVersion() {
            return version;
        }
    }
}
