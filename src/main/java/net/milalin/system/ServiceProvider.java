/*
 * A record for a service provider, stored as the object "ServiceProvider". setInfo copies a
 * StringHash of "service_provider_*" fields into typed fields, and getInfo writes them back over
 * the superclass map. GetServiceProvider loads one record by id through a Host. The status is an
 * int compared against the three STATUS constants.
 */
package net.milalin.system;

import net.milalin.object.ObjectStructure;
import net.milalin.object.TObject;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

public class ServiceProvider extends ObjectStructure {

    private String url;
    private int port;
    private int status;
    private String protocol;
    private String version;
    private boolean defaultProvidere;
    private String param;
    private String appid;

    public static final String OBJECT = "ServiceProvider";

    public static final String FIELD_ID = "service_provider_id";
    public static final String FIELD_CODE = "service_provider_code";
    public static final String FIELD_NAME = "service_provider_name";
    public static final String FIELD_URL = "service_provider_url";
    public static final String FIELD_PORT = "service_provider_port";
    public static final String FIELD_STATUS = "service_provider_status";
    /**
     * These are the status codes tested by isStop, isApply and isValid. Any other value makes all
     * three return false.
     */
    public static final int STATUS_STOP = -1;
    public static final int STATUS_APPLY = 0;
    public static final int STATUS_VALID = 1;

    public static final String FIELD_PROTOCOL = "service_provider_protocol";
    public static final String FIELD_VERSION = "service_provider_version";
    public static final String FIELD_DEFAULT = "service_provider_default";
    public static final String FIELD_PARAM = "service_provider_param";
    public static final String FIELD_APPID = "service_provider_appid";

    public ServiceProvider(StringHash info) {
        // setInfo is called again after the superclass constructor so that this class's typed
        // fields are filled from info.
        super(info);
        setInfo(info);
    }

    @Override
    public void setInfo(StringHash info) {
        super.setInfo(info);
        // The superclass still receives the null first, and the typed fields keep their current
        // values.
        if (info==null) return;
        // Numeric and boolean text is converted through DataUtility before it is stored in the
        // typed fields.
        setId(DataUtility.StringToLong(info.get(FIELD_ID)));
        setCode(info.get(FIELD_CODE));
        setName(info.get(FIELD_NAME));
        setUrl(info.get(FIELD_URL));
        setPort(DataUtility.StringToInt(info.get(FIELD_PORT)));
        setStatus(DataUtility.StringToInt(info.get(FIELD_STATUS)));

        setProtocol(info.get(FIELD_PROTOCOL));
        setVersion(info.get(FIELD_VERSION));
        setDefaultProvidere(DataUtility.StringToBoolean(info.get(FIELD_DEFAULT)));
        setParam(info.get(FIELD_PARAM));
        setAppid(info.get(FIELD_APPID));
    }

    @Override
    public StringHash getInfo() {
        StringHash info = super.getInfo();
        // A fresh map is created when the superclass returns none, so the result is never null.
        if (info==null) info = new StringHash();
        // The typed fields overwrite any entries of the same name already in the superclass map.
        info.put(FIELD_ID,getId());
        info.put(FIELD_CODE,getCode());
        info.put(FIELD_NAME,getName());

        info.put(FIELD_URL,getUrl());
        info.put(FIELD_PORT,getPort());
        info.put(FIELD_STATUS,getStatus());

        info.put(FIELD_PROTOCOL,getProtocol());
        info.put(FIELD_VERSION,getVersion());
        info.put(FIELD_DEFAULT,isDefaultProvidere());
        info.put(FIELD_PARAM,getParam());
        info.put(FIELD_APPID,getAppid());
        return info;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public boolean isStop(){
        if (status == STATUS_STOP){
            return true;
        }
        return false;
    }
    public boolean isApply(){
        if (status == STATUS_APPLY){
            return true;
        }
        return false;
    }
    public boolean isValid(){
        if (status == STATUS_VALID){
            return true;
        }
        return false;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean isDefaultProvidere() {
        return defaultProvidere;
    }

    public void setDefaultProvidere(boolean defaultProvidere) {
        this.defaultProvidere = defaultProvidere;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    /**
     * Always 0, meaning no right bits for anonymous callers.
     */
    public int getAnonymousRight(Host host, Credentials credentials) {
        return 0;
    }

    @Override
    public String getObjectName() {
        return OBJECT;
    }

    @Override
    protected int _getRight(Host host, User user) {
        // Fixed at 3 for every host and user. As a Right mask, 3 is LIST|READ (0x0001|0x0002).
        return 3;
    }

    public static ServiceProvider GetServiceProvider(Host host, long serviceHostId) {
        ServiceProvider serviceHost = null;
        // Returns null unless the host is non-null and alive, the id is non-zero, the object
        // definition is found and a record exists for the id.
        if (host!=null && host.isAlive() && serviceHostId!=0) {
            TObject object = host.getObject(OBJECT);
            if (object!=null) {
                StringHash info = host.getInfo(object, serviceHostId);
                if (info!=null) {
                    serviceHost = new ServiceProvider(info);
                }
            }
        }
        return serviceHost;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }
}
