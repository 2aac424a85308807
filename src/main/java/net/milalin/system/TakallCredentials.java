/*
 * Credentials that also carry an application device name and device token. Both are set by the
 * caller and stay null until their setters run.
 */
package net.milalin.system;

public class TakallCredentials extends Credentials {
    private String deviceName;
    private Token deviceToken;
    public TakallCredentials(String sessionId) {
        super(sessionId);
    }

    public void setApplicationDeviceName(String deviceName){
        this.deviceName = deviceName;
    }

    @Override
    public String getApplicationDeviceName() {
        return deviceName;
    }

    public void setApplicationDeviceToken(Token deviceToken) {
        this.deviceToken = deviceToken;
    }

    @Override
    public Token getApplicationDeviceToken() {
        return deviceToken;
    }

}
