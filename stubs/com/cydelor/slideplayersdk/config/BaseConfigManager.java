// Stand-in for the slide player SDK's config base class (part of the native slide engine, not
// served): the CPU slide engine stand-in reads the config values through the getters, so a change
// notification has no engine to reach.
package com.cydelor.slideplayersdk.config;

public abstract class BaseConfigManager {

    protected void notifyConfigChanged(String key) {
    }
}
