/*
 * Supplies the service, characteristic and descriptor UUIDs used over GATT; each method
 * substitutes a letter in its string and parses it, so every call returns a new UUID instance.
 */
package cn.dalbenor.lib.bluetooth;

import java.util.UUID;

abstract class UUIDs
{
    static final UUID SVC_UART()
    {
        return UUID.fromString("6e400001-b5z3-f393-e0z9-e50e24dccz9e".replace('z', 'a'));
    }

    static final UUID CHAR_RX()
    {
        return UUID.fromString("6e400002-b5z3-f393-e0z9-e50e24dccz9e".replace('z', 'a'));
    }

    static final UUID CHAR_TX()
    {
        return UUID.fromString("6e400003-b5z3-f393-e0z9-e50e24dccz9e".replace('z', 'a'));
    }

    //CCCD.
    // Clinet Characteristic Configuration Description
    static final UUID CCCD()
    {
        return UUID.fromString("00002a02-0000-1000-8000-00805fab34fb".replace('a', '9'));
    }

}
