package net.milalin.agency;

import net.milalin.comm.IpsayCommPort;
import net.milalin.message.ServiceAccount;
import net.milalin.message.ServiceHost;

/**
 * This abstract class has been defined for communication agency
 *
 */
public abstract class Agent
{
	//Service host
	private ServiceHost serviceHost;

	//Service account
	private ServiceAccount serviceAccount;

    //Comm port
    private IpsayCommPort commPort;

	/**
     * Constructor for agent
     * @param serviceHost Service Host
     * @param serviceAccount Service Account
     */
	public Agent(ServiceHost serviceHost, ServiceAccount serviceAccount)
	{
	    this.serviceHost = serviceHost;
	    this.serviceAccount = serviceAccount;
	}

	/**
     * Connect with server
     * @return true-connected(or online), false-not connected(or offline)
     */
    public abstract boolean connect();

    /**
     * Disconnect with server
     */
    public abstract void disconnect();

    /**
     * Check is connected (online/offline)
     * @return true-connected(or online), false-not connected(or offline)
     */
    public abstract boolean isConnected();

    /**
     * Get service host
     * @return Service host
     */
    protected ServiceHost getServiceHost()
    {
        return this.serviceHost;
    }

    /**
     * Get service account
     * @return Service account
     */
    protected ServiceAccount getServiceAccount()
    {
        return this.serviceAccount;
    }

    /**
     * Get comm port
     * @return IpsayCommPort
     */
    protected IpsayCommPort getIpsayCommPort()
    {
        return this.commPort;
    }

	/****************************************************************************/
	//
	// basic methods
	/****************************************************************************/

	/**
     * Convert current object to string
     */
    @Override
    public String toString()
    {
        if ((this.serviceHost == null) || (this.serviceAccount == null))
        {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(this.serviceHost.getName());
        //Append account to string
        sb.append("[").append(this.serviceAccount.getName()).append("]");

        return sb.toString();
    }
}
