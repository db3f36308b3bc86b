package com.dalraria.interfaces;

/**
 * Unlike DoWithAuthResult, authStep here is a raw int, not an AuthStep.
 */
public interface DoWithFilterResult {

    void doWithFilterResult(int authStep,String admins,String netIds);
}
