package to.talk.jalebi.contracts.app;

/**
 * Contains config parameters that might change for different branding, environments or beta/release.
 * 
 */
public interface IFeatureConfig {

    /**
     * Whether MRS is used.
     * 
     * @return true if MRS is used; false otherwise.
     */
    boolean isUsingMRS();
    
    /**
     * Whether Meta plugin is used.
     * 
     * @return true if Meta is used; false otherwise.
     */
    boolean isUsingMeta();


    /**
     * A flag like MRS and Meta, which can differ between beta and release.
     */
    boolean isGooglePresenceSyncEnabled();

}
