/*
 * Integer codes for network failures: DNS, connect, SSL, send, receive.
 */
package cn.priratra.rooms.support.tscastp2p.impl.log;

interface Constant {

    int DNS_RESOLVE_FAIL = 101;

    int CONNECT_TIMEOUT = 102;

    int SSL_VERIFICATION_FAILED= 103;

    int RECEIVE_TIMEOUT = 301;

    int SEND_TIMEOUT = 201;
}
