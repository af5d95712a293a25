// Stand-in for com.andrognito.pinlockview.PinLockListener (pinlockview library, not served here):
// what a PinLockView reports while a pin is typed.
package com.andrognito.pinlockview;

public interface PinLockListener {
    /** The pin reached its full length. */
    void onComplete(String pin);

    /** The last digit was deleted. */
    void onEmpty();

    /** A digit was typed or deleted; pinLength digits are now entered. */
    void onPinChange(int pinLength, String intermediatePin);
}
