/*
 * Says where to reach the server in one of two modes: either a resolution endpoint to query first,
 * or a fixed address and port. Each constructor sets only the fields of its own mode, so the
 * getters of the other mode return null or 0.
 */
package to.talk.jalebi.contracts.serverProxy;

public class ServerEndpoint
{
    private String mResolutionEndpoint;

    private boolean mNeedsResolution;

    private String mDefaultServerAddress;

    /**
     * Set by neither constructor, so it stays false.
     */
    private boolean mUsesSSL;

    private int mDefaultServerPort;

    public ServerEndpoint(String resolutionEndpoint)
    {
        this.mNeedsResolution = true;
        this.mResolutionEndpoint = resolutionEndpoint;
    }

    public ServerEndpoint(String serverAddress, int serverPort)
    {
        this.mNeedsResolution = false;
        this.mDefaultServerAddress = serverAddress;
        this.mDefaultServerPort = serverPort;
    }

    public boolean needsResolution()
    {
        return mNeedsResolution;
    }

    public String getResolutionEndpoint()
    {
        return mResolutionEndpoint;
    }

    public String getDefaultServerAddress()
    {
        return mDefaultServerAddress;
    }

    public int getDefaultServerPort()
    {
        return mDefaultServerPort;
    }
}
