/*
 * Callback that hands over a finished number; DialerActivity implements it to open the call
 * screen.
 */
package com.selsafen.sip.media.iqdialer.ui.callback;

public interface OnDigitListener {
    void onNumberEntered(String number);

}
