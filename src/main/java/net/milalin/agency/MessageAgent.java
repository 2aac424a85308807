package net.milalin.agency;

import net.milalin.message.ServiceAccount;
import net.milalin.message.ServiceHost;
import net.milalin.message.ServiceMessage;
import net.milalin.system.Host;
import net.milalin.system.MessageListener;

/**
 * This abstract class has been defined for message agency
 *
 */
public abstract class MessageAgent extends Agent
{
    /**
     * Constructor
     * @param serviceHost Service host
     * @param serviceAccount Service account
     */
	public MessageAgent(ServiceHost serviceHost, ServiceAccount serviceAccount)
	{
	    super(serviceHost, serviceAccount);
	}

	/**
     * Send message instantly
     * @param host Host object
     * @param listener MessageListener object
     * @return Count of sent messages (0-failed)
     */
    public int sendMessage(Host host, MessageListener listener)
    {
        if ((host == null) || (host.isAlive() == false))
        {
            return 0;
        }

        if (isConnected() == false)
        {
            if (listener != null)
            {
                listener.appendln(host.getLocaleString("message.agent.error.notConnected"));
            }

            return 0;
        }

        int    result = 0;

        //Get TObject for Message
        host.getObject("ServiceMessage");

        return result;
    }

	/****************************************************************************/
	//
	// basic methods
	/****************************************************************************/

	/**
     * Send message
     * @param host Host object
     * @param serviceMessage ServiceMessage object
     * @return send successful or not
     */
    protected abstract boolean sendMessage(Host host, ServiceMessage serviceMessage);

    /**
     * Receive messages
     * @param host Host object
     * @param serviceMessage ServiceMessage object
     * @return receive messages count
     */
    protected abstract int recvMessage(Host host, ServiceMessage serviceMessage);
}
