/*
 * An ObjectOp for ServiceProvider records. It turns info maps into ServiceProvider structures,
 * checks that a provider's name and URL are each unused, and updates a record selected by its id.
 */
package net.milalin.system;

import net.milalin.database.Condition;
import net.milalin.object.ObjectOp;
import net.milalin.object.ObjectStructure;
import net.milalin.object.TObject;
import net.milalin.util.StringHash;

public class ServiceProviderOp extends ObjectOp {

    public static final String PARA_NEW_TYPE = "new-type";


    public ServiceProviderOp(Host host) {
        super(host);
    }

    public ServiceProviderOp(String tokenCode, String clientIp, MessageListener listener) {
        super(tokenCode, clientIp, listener);
    }
    
    public ServiceProviderOp(String tokenCode, String clientIp, StringHash parameters, MessageListener listener) {
        super(tokenCode, clientIp, parameters, listener);
    }

    @Override
    protected int _getRight() {
        // Fixed right of 1, which in Right terms is RIGHT_LIST alone.
        return 1;
    }

    @Override
    public String getObjectName() {
        return ServiceProvider.OBJECT;
    }

    @Override
    public ObjectStructure getStructure(StringHash info) {
        return getServiceHost(info);
    }

    public ServiceProvider getServiceHost(StringHash info){
        if (info!=null) {
            return new ServiceProvider(info);
        }
        return null;
    }

    /**
     * Runs two counts, first on the name and then on the URL. The first match posts its own
     * localised "...IsExist" message and returns true, so at most one error is reported. When
     * isAdd is false, the record's id is added to both conditions with code 10.
     */
    public boolean ServiceProviderIsExist(StringHash checkInfo,boolean isAdd){
        String name = getInfoValue(ServiceProvider.FIELD_NAME, checkInfo);
        String url = getInfoValue(ServiceProvider.FIELD_URL, checkInfo);
        String spId = getInfoValue(ServiceProvider.FIELD_ID, checkInfo);
        Condition condition = new Condition();
        condition.add(ServiceProvider.FIELD_NAME, name);
        if (!isAdd){
            condition.add(ServiceProvider.FIELD_ID, spId, 10);
        }
        int totalNumber = getHost().getTotalRecords(getObject(), condition);
        // Console trace of how many records share the name.
        System.out.println("存在相同名字的数量是：" + totalNumber);
        if (totalNumber > 0) {
            this.foregroundMessage(getLocaleObjectString("message.error." + ServiceProvider.FIELD_NAME + "IsExist"));
            return true;
        }

        Condition condition1 = new Condition();
        condition1.add(ServiceProvider.FIELD_URL, url);       
        if (!isAdd){
            condition1.add(ServiceProvider.FIELD_ID, spId, 10);
        }
        totalNumber = getHost().getTotalRecords(getObject(), condition1);
        if (totalNumber > 0) {
            this.foregroundMessage(getLocaleObjectString("message.error." + ServiceProvider.FIELD_URL + "IsExist"));
            return true;
        }
        return false;
    }

    /**
     * Checks run in this order: null input, duplicate name or URL, then a missing object
     * definition. Each failure posts a message and returns false. Otherwise the result is whatever
     * getHost().setInfo returns for the record whose id is given in paramters.
     */
    public boolean editServiceProvider(StringHash paramters){
        if (paramters==null){
            foregroundMessage(getLocaleObjectString("message.error.parameters"));
            return false;
        }
        if (ServiceProviderIsExist(paramters, false)){
            return false;
        }
        TObject object = getObject();
        if (object==null){
            foregroundMessage(getLocaleObjectString("message.error.objectNotFound"));
            return false;
        }
        String psid = getInfoValue(ServiceProvider.FIELD_ID, paramters);
        Condition condition = new Condition();
        condition.add(ServiceProvider.FIELD_ID, psid);
        return getHost().setInfo(object, condition, paramters);
    }
}
