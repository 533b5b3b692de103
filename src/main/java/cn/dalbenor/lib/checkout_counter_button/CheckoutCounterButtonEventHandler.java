/*
 * Listener for paired button devices by MAC: pairing, connection, left and right clicks, plus a
 * no-argument signal that the waiting list changed.
 */
package cn.dalbenor.lib.checkout_counter_button;

public interface CheckoutCounterButtonEventHandler
{
    void onDevicePaired(String deviceMac);

    void onDeviceUnpaired(String deviceMac);

    void onButtonListUpdated_WhichAreWaitingForPairingOrConnecting();

    void onDeviceConnected(String deviceMac);

    void onDeviceDisconnected(String deviceMac);

    void onLeftButtonClieked(String deviceMac);

    void onRightButtonClicked(String deviceMac);
}
