/*
 * Holds one data send to a tag's MAC and whether it succeeded.
 */
package cn.dalbenor.lib.bluetooth;

class BTSendingTask
{
    String _tagMac;
    byte[] _data;
    boolean _isSentSuccessfully;
}
