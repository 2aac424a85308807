/*
 * An Operation that lets an authorised user start, stop, force-stop and list the services held by
 * the ServiceManager singleton. Each public call first calls the host's foreground and background
 * message getters with true. It then checks one bit of the lazily computed right. When that bit is
 * missing, it posts the localised "message.NoRight" text and returns early.
 */
package net.milalin.system;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import net.milalin.object.Operation;
import net.milalin.service.ServiceManager;
import net.milalin.service.ServiceStructure;

public class ServiceOp extends Operation{
    /**
     * Cached right for this operation; RIGHT_NULL means it has not been computed yet.
     */
    private int right = Right.RIGHT_NULL;   // 本次访问的权限

    public ServiceOp(Host host) {
        super(host);
    }

    public ServiceOp(String tokenCode, String clientIp, MessageListener listener) {
        super(tokenCode, clientIp, listener);
    }

    public int getRight() {
        // Computed once and then cached for the life of the object. Only a normal user of the host
        // who also has the auditor role gets LIST|WRITE (0x0009). Everyone else gets NONE, which
        // fails every check below.
        if (right==Right.RIGHT_NULL) {
            User user = getUser();
            if (user!=null&&user.isNormalUser(getHost())&&user.isAuditorRole()){
                right = Right.RIGHT_LIST | Right.RIGHT_WRITE ;
            }else {
                right = Right.RIGHT_NONE;
            }
        }
        return right;
    }

    public boolean startService(String serviceName){
        getHost().getForegroundMessage(true);
        getHost().getBackgroundMessage(true);
        if (!Right.IsCanWrite(getRight())){
            foregroundMessage(getLocaleString("message.NoRight"));
            return false;
        }
        boolean isOk = false;
        ServiceManager manager = ServiceManager.getInstance();
        if (manager!=null){
            // Returns false when there is no ServiceManager instance.
            isOk = manager.startService(serviceName);
        }
        return isOk;
    }

    public void stopService(String serviceName){
        getHost().getForegroundMessage(true);
        getHost().getBackgroundMessage(true);
        if (!Right.IsCanWrite(getRight())){
            foregroundMessage(getLocaleString("message.NoRight"));
            return;
        }
        ServiceManager manager = ServiceManager.getInstance();
        if (manager!=null){
            manager.stopService(serviceName);
        }
    }

    public void enforceStopService(String serviceName){
        getHost().getForegroundMessage(true);
        getHost().getBackgroundMessage(true);
        if (!Right.IsCanWrite(getRight())){
            foregroundMessage(getLocaleString("message.NoRight"));
            return;
        }
        ServiceManager manager = ServiceManager.getInstance();
        if (manager!=null){
            manager.enforceStopService(serviceName);
        }
    }

    /**
     * 返回Service的列表；
     * @return 服务列表
     */
    public ServiceStructure[] getServices(){
        getHost().getForegroundMessage(true);
        getHost().getBackgroundMessage(true);
        // A caller without LIST gets null. A caller with LIST gets an array, which is empty when
        // there is no manager or no services, so denial can be told apart from an empty result.
        if (!Right.IsCanList(getRight())){
            foregroundMessage(getLocaleString("message.NoRight"));
            return null;
        }

        ArrayList<ServiceStructure> serArray = new ArrayList<ServiceStructure>();
        ServiceManager manager = ServiceManager.getInstance();
        if (manager!=null){
            Hashtable<String,ServiceStructure> servicelist = manager.getServices();
            if (servicelist!=null){
                // Hashtable enumeration order is unspecified, so the returned array has no fixed
                // order.
                Enumeration<ServiceStructure> e = servicelist.elements();
                while (e.hasMoreElements()){
                    ServiceStructure s = e.nextElement();
                    if (s!=null) serArray.add(s);
                }
            }
        }
        return serArray.toArray(new ServiceStructure[serArray.size()]);
    }

}
