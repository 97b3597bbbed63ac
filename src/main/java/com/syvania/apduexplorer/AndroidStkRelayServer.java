/*
 * Relay of STK traffic between the phone and the COS. Nothing in this build creates or configures
 * it; CosService only closes it when one exists.
 */
package com.syvania.apduexplorer;

final class AndroidStkRelayServer {
    void close() {}
}
