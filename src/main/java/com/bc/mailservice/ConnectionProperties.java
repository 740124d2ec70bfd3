/*
 * Read-only view of one mail server endpoint: protocol, host and port.
 */
package com.bc.mailservice;

public interface ConnectionProperties {
    
    String getProtocol();

    String getHost();

    int getPort();
}
