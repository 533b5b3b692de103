/*
 * Tag connection states that OnTagEventHandler reports as old and new values.
 */
package cn.dalbenor.lib.bluetooth;

public enum TagConnectStatus
{
    Connected,
    Connecting,
    Disconnected,
    Disconnecting
}
