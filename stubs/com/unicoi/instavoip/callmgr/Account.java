/*
 * Stand-in for the VoIP engine library's account type (a device-like host, not rebuilt here):
 * only the account error codes the app maps to messages.
 */
package com.unicoi.instavoip.callmgr;

public class Account {

    public enum Error {
        NONE, CREATE_FAILURE, DESTROY_FAILURE, PROTOCOL_ERROR, REGISTER_FAILURE, DEREGISTER_FAILURE,
        PROXY_ERROR, PROXY_AUTH_FAILURE, PROXY_TIMEOUT, RESTART_FAILURE
    }
}
