package com.dalraria.enums;

/**
 * Code challenge method of OAuth2 PKCE: PLAIN sends the verifier itself, SHA256 its hash (S256).
 */
public enum OAuthDigest {
    PLAIN,
    SHA256
}
