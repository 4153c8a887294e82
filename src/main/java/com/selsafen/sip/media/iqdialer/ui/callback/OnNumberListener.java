/*
 * Joins refresh, number-entry and view-click callbacks; DialpadFragment implements it, as
 * DialerActivity's field assignment shows.
 */
package com.selsafen.sip.media.iqdialer.ui.callback;

import android.view.View;

public interface OnNumberListener {
    void refresh();

    void onNumberEntered(String number);

    void numberOnClick(View view);
}
