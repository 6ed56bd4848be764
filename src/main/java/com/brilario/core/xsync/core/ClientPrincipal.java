/*
 * Device-based Principal that simply holds and returns the device id given when it was
 * constructed.
 */
package com.brilario.core.xsync.core;

public class ClientPrincipal implements Principal {

    private String deviceId;

    public ClientPrincipal(String deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    public String deviceId() {
        return this.deviceId;
    }
}
