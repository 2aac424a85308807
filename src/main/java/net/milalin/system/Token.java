package net.milalin.system;

import java.util.Objects;

/**
 * 认证令牌
 */
public class Token {
    /**
     * 令牌编码
     */
    private String tokenCode;
    /**
     * 令牌授权码
     */
    private String tokenSecret;
    
    /**
     * 认证令牌
     */
    public Token() {}
    
    /**
     * 认证令牌
     * @param tokenCode 令牌编码
     * @param tokenSecret 令牌授权码
     */
    public Token(String tokenCode, String tokenSecret) {
        // Both fields are set through the public setters, so overriding setters in a subclass also
        // affects construction.
        setTokenCode(tokenCode);
        setTokenSecret(tokenSecret);
    }
    
    /**
     * 认证令牌
     * @param token 认证令牌
     */
    public Token(Token token) {
        // A null source leaves both fields null instead of throwing, so copying a missing token
        // yields an empty one.
        if (token != null) {
            setTokenCode(token.getTokenCode());
            setTokenSecret(token.getTokenSecret());
        }
    }
    
    /**
     * 设置令牌编码
     * @param tokenCode 令牌编码
     */
    public void setTokenCode(String tokenCode) {
        this.tokenCode = tokenCode;
    }
    
    /**
     * 获取令牌编码
     * @return 令牌编码
     */
    public String getTokenCode() {
        return tokenCode;
    }
    
    /**
     * 设置令牌授权码
     * @param tokenSecret 令牌授权码
     */
    public void setTokenSecret(String tokenSecret) {
        this.tokenSecret = tokenSecret;
    }
    
    /**
     * 获取令牌授权码
     * @return 令牌授权码
     */
    public String getTokenSecret() {
        return tokenSecret;
    }
    
    /**
     * 是否为同一认证令牌
     * @param anObject 认证令牌
     * @return true - 相同
     */
    @Override
    public boolean equals(Object anObject) {
        // Tokens are equal only when both code and secret match; Objects.equals treats two nulls
        // as equal, and subclasses of Token pass the instanceof test.
        if (anObject == null || !(anObject instanceof Token)) return false;
        Token token = (Token) anObject;
        if (!Objects.equals(getTokenCode(), token.getTokenCode())) return false;
        if (!Objects.equals(getTokenSecret(), token.getTokenSecret())) return false;
        return true;
    }
    
    /**
     * 获取认证令牌哈希码
     * @return 哈希码
     */
    @Override
    public int hashCode() {
        return Objects.hash(getTokenCode(), getTokenSecret());
    }
}
