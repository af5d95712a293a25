// Stand-in for com.andrognito.pinlockview.PinLockView (pinlockview library, not served here):
// a pin pad of digit keys 1-9 and 0 and a delete key; it reports each change and the complete
// four-digit pin to its PinLockListener and fills the attached IndicatorDots.
package com.andrognito.pinlockview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Space;

/**
 * Builds a pin pad of plain Buttons that fills its IndicatorDots and reports to its listener;
 * unlike the library's view, the pin length is fixed at four, with no setPinLength and no
 * pinLength attribute read from attrs.
 */
public class PinLockView extends LinearLayout {
    private static final int PIN_LENGTH = 4;
    private static final String[] KEYS = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", "\u232B"};

    private final StringBuilder pin = new StringBuilder();
    private PinLockListener listener;
    private IndicatorDots indicatorDots;

    public PinLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LinearLayout row = null;
        for (int i = 0; i < KEYS.length; i++) {
            if (i % 3 == 0) {
                row = new LinearLayout(context);
                row.setGravity(Gravity.CENTER);
                addView(row);
            }
            if (KEYS[i].isEmpty()) {
                row.addView(new Space(context), new LayoutParams(0, 0, 1));
                continue;
            }
            Button key = new Button(context);
            key.setText(KEYS[i]);
            final boolean delete = i == KEYS.length - 1;
            final String digit = KEYS[i];
            key.setOnClickListener(v -> {
                if (delete) deleteDigit();
                else typeDigit(digit);
            });
            row.addView(key, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    public void setPinLockListener(PinLockListener listener) {
        this.listener = listener;
    }

    public void attachIndicatorDots(IndicatorDots indicatorDots) {
        this.indicatorDots = indicatorDots;
        indicatorDots.setPinLength(PIN_LENGTH);
        indicatorDots.updateDots(pin.length());
    }

    private void typeDigit(String digit) {
        if (pin.length() >= PIN_LENGTH) return;
        pin.append(digit);
        changed();
        if (listener == null) return;
        listener.onPinChange(pin.length(), pin.toString());
        if (pin.length() == PIN_LENGTH) listener.onComplete(pin.toString());
    }

    private void deleteDigit() {
        if (pin.length() == 0) return;
        pin.deleteCharAt(pin.length() - 1);
        changed();
        if (listener == null) return;
        if (pin.length() == 0) listener.onEmpty();
        else listener.onPinChange(pin.length(), pin.toString());
    }

    /** Clears the typed digits and the dots. */
    public void resetPinLockView() {
        pin.setLength(0);
        changed();
    }

    private void changed() {
        if (indicatorDots != null) indicatorDots.updateDots(pin.length());
    }
}
