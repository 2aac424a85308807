/*
 * Builds a device for an account and returns it only if its initial call succeeds. A null or dead
 * host, a null account, or a failed initial gives null.
 */
package net.milalin.message.device;

import net.milalin.message.MessageAccount;
import net.milalin.system.Host;

public class MessageDeviceFactory {

    public static MessageDevice GetMessageDevice(Host host, MessageAccount account){
        if(host== null || !host.isAlive() || account == null){
            return null;
        }
        MessageDevice device = null;
        switch(account.getType()){
            default:{
            }
        }
        if(device != null){
            boolean flag = device.initial(account);
            if(!flag){
                device = null;
            }
        }
        return device;
    }
}
