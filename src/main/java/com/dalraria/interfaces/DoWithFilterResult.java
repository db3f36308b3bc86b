package com.dalraria.interfaces;

/**
 * resultCode is the HTTP status, or an AuthStatus code when the request failed.
 */
public interface DoWithFilterResult {

    void doWithFilterResult(int resultCode,String htmlContent,String filterConfigUrl);
}
