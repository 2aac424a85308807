/*
 * Sends queued messages out and takes incoming messages in, recording both in the host's
 * "MessageQueue" object. send hands each message to the subclass's sendMessage and, when that
 * succeeds, updates the message's existing queue record by its id. receive takes whatever the
 * subclass's receiveMessages returns, sets fixed mode, status, times and type values on each
 * message, and adds it as a new record. Both need a live host and a resolvable "MessageQueue"
 * object; otherwise they report a localized error and return 0. Subclasses reach the host only
 * through getHost.
 */
package net.milalin.message.device;

import net.milalin.message.MessageAccount;
import net.milalin.message.MessageQueue;
import net.milalin.object.TObject;
import net.milalin.system.Host;
import net.milalin.util.StringHash;

public abstract class MessageDevice {

    private Host host;

    MessageDevice(final Host host){
        this.host = host;
    }

    abstract boolean initial(MessageAccount account);

    /**
     * Returns how many messages were both sent and had their queue record updated. A null or empty
     * array, a null or dead host, or a missing queue object gives 0.
     */
    public int send(MessageQueue[] messages){
        if(messages != null && messages.length > 0){
            Host host = getHost();
            if(host != null && host.isAlive()){
                TObject tobject = host.getObject("MessageQueue");
                if(tobject == null){
                    String err = host.getLocaleObjectString("MessageQueue", "message.error.objectNotFound");
                    host.backgroundMessage(4, err, 1);
                    host.foregroundMessage(err);
                    return 0;
                }
                int count = 0;
                boolean flag = false;
                for(int i=0;i<messages.length;i++){
                    // flag is reused, so a message counts only if sending and the record update
                    // both succeed. A failed send leaves its record unchanged.
                    flag = sendMessage(messages[i]);
                    if(flag){
                        StringHash info = new StringHash();
                        info.put("message_queue_time", host.currentTimeMillis());
                        info.put("message_queue_status", 1);
                        // The stored attempt counter is one above the value the message carries,
                        // e.g. 2 becomes 3.
                        info.put("message_queue_times", messages[i].getTimes() + 1);
                        flag = host.setInfo(tobject, messages[i].getId(), info);
                        if(flag){
                            count ++;
                        }
                    }
                }
                return count;
            }
        }
        return 0;
    }

    abstract boolean sendMessage(MessageQueue message);

    /**
     * Returns how many received messages were stored. Null entries are skipped, and an id of 0
     * from addInfo counts as not stored.
     */
    public int receive(){
        Host host = getHost();
        if(host != null && host.isAlive()){
            TObject tobject = host.getObject("MessageQueue");
            if(tobject == null){
                String err = host.getLocaleObjectString("MessageQueue", "message.error.objectNotFound");
                host.backgroundMessage(4, err, 1);
                host.foregroundMessage(err);
                return 0;
            }
            int count = 0;
            MessageQueue[] messages = receiveMessages();
            if(messages != null && messages.length > 0){
                for(int i=0;i<messages.length;i++){
                    if(messages[i] != null){
                        // These values are set on the message before its info is read for storage,
                        // whatever the device delivered.
                        messages[i].setMode(2);
                        messages[i].setStatus(0);
                        messages[i].setTimes(0);
                        messages[i].setType(1);
                        StringHash info = messages[i].getInfo();
                        long id = host.addInfo(tobject, info);
                        if(id != 0) count ++;
                    }
                }
                return count;
            }else{
                return count;
            }
        }
        return 0;
    }

    abstract MessageQueue[] receiveMessages();

    Host getHost(){
        return this.host;
    }
}
