package to.talk.jalebi.contracts.app;

import to.talk.jalebi.contracts.device.IDevice;

/**
 * Factory that creates app related things like configs.
 *
 */
public interface IAppFactory {

    /**
     * Returns an IFeatureConfig, whose flags can differ per branding or environment.
     */
    IFeatureConfig getAppConfig();

    IDevice getDevice();
}
