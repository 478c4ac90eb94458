/*
 * Subclass of NetworkStateService whose network-change and no-network callbacks do nothing.
 */
package com.solvodex.security.service;

public class MyNetworkListener extends NetworkStateService{

    @Override
    public void onNetworkChange(String netWorkState) {

    }

    @Override
    public void onNoNetwork() {

    }
}
