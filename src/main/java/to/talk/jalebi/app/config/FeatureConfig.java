/*
 * Process-wide feature switches with fixed answers: MRS and meta off, Google presence sync and
 * reflection on. Code outside the class obtains it only through getInstance, which hands out one
 * shared object.
 */
package to.talk.jalebi.app.config;

import to.talk.jalebi.contracts.app.IFeatureConfig;

public class FeatureConfig implements IFeatureConfig {
    private static FeatureConfig mFeatureConfig;

    /**
     * Hidden constructor to avoid instantiation
     */
    private FeatureConfig() {
    }

    /**
     * Instantiate and get the singleton instance
     *
     * @return instance
     */
    public static FeatureConfig getInstance() {
        // Built on the first call; later calls return that same object.
        if (mFeatureConfig == null) {
            mFeatureConfig = new FeatureConfig();
        }
        return mFeatureConfig;
    }

    @Override
    public boolean isUsingMRS() {
        return false;
    }

    @Override
    public boolean isUsingMeta() {
        return false;
    }

    @Override
    public boolean isGooglePresenceSyncEnabled() {
        return true;
    }

    public boolean isReflectionEnabled() {
        return true;
    }
}
