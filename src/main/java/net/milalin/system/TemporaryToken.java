/*
 * A Token with an end time, set either by the constructors that take one or from an Authority's
 * getEnd value. Constructors without an end time leave it at 0.
 */
package net.milalin.system;

public class TemporaryToken extends Token {
    private long endTime;

    public TemporaryToken() {
        super();
    }

    public TemporaryToken(String tokenCode, String tokenSecret) {
        super(tokenCode, tokenSecret);
    }

    public TemporaryToken(String tokenCode, String tokenSecret, long endTime) {
        super(tokenCode, tokenSecret);
        setEndTime(endTime);
    }

    /**
     * A null authority leaves the token code, secret and end time at the defaults from super().
     */
    public TemporaryToken(Authority authority){
        super();
        if (authority!=null){
            setTokenCode(authority.getTokenCode());
            setTokenSecret(authority.getTokenSecret());
            setEndTime(authority.getEnd());
        }
    }

    public TemporaryToken(Token token){
        super(token);
    }
    public TemporaryToken(Token token,long endTime){
        super(token);
        setEndTime(endTime);
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getEndTime() {
        return endTime;
    }
}
