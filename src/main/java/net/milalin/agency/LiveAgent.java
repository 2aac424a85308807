package net.milalin.agency;

import net.milalin.message.ServiceAccount;
import net.milalin.message.ServiceHost;
import net.milalin.system.Token;

/**
 * This class has been defined for live agency communication
 *
 */
public abstract class LiveAgent extends Agent
{
    /**
     * Constructor for live agent
     * @param serviceHost Service host
     * @param serviceAccount Service account
     */
	public LiveAgent(ServiceHost serviceHost, ServiceAccount serviceAccount)
	{
	    super(serviceHost, serviceAccount);
	}

	/**
     * Get server's token
     * @return Token object
     */
    public abstract Token getAccountToken();


    /**
     * Get server address
     * @return Server address
     */
    public abstract String getServerAddress();

    /**
     * Get server port
     * @return Port
     */
    public abstract int getServerPort();
}
