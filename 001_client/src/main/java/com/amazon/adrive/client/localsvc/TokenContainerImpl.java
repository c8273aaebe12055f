/*
 * Keeps one token per kind in a concurrent map, so adding a kind again replaces its token; a
 * request token is accepted if any kind currently holds it.
 */
package com.amazon.adrive.client.localsvc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TokenContainerImpl implements TokenContainer {
    private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();

    @Override
    public void addToken(String kind, String token) {
        tokens.put(kind, token);
    }

    @Override
    public void removeToken(String kind) {
        tokens.remove(kind);
    }

    @Override
    public void removeAll() {
        tokens.clear();
    }

    @Override
    public boolean isValidToken(String token) {
        // ConcurrentHashMap.containsValue throws on null, so the null check also keeps a missing
        // token from raising an exception.
        return token != null && tokens.containsValue(token);
    }
}
