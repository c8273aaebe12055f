package com.amazon.adrive.client.localsvc;

/**
 * The tokens a request may carry, by kind ("native", "browser").
 */
public interface TokenContainer {

    void addToken(String kind, String token);

    void removeToken(String kind);

    void removeAll();

    boolean isValidToken(String token);
}
