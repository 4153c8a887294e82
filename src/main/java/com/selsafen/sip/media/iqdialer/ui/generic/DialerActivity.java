/*
 * Base activity for dialing. It receives a finished number, stores it in shared static state and
 * opens CallLandingActivity, and it forwards dial button clicks to a dialpad listener.
 */
package com.selsafen.sip.media.iqdialer.ui.generic;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.selsafen.sip.media.iqdialer.ui.CallLandingActivity;
import com.selsafen.sip.media.iqdialer.ui.callback.OnDigitListener;
import com.selsafen.sip.media.iqdialer.ui.callback.OnNumberListener;
import com.selsafen.sip.media.iqdialer.ui.calllog.DialpadFragment;

public class DialerActivity extends AppCompatActivity implements OnDigitListener {
    /**
     * Created together with the activity instance; numberOnClick sends every view click to it.
     */
    protected OnNumberListener numberListener = new DialpadFragment();

    @Override
    public final void onNumberEntered(String number) {
        AppSettingsActivity.dialedNumber = number;

        // An empty number is still stored but starts no activity; the intent carries no extras.
        if (!AppSettingsActivity.dialedNumber.equals("") && AppSettingsActivity.dialedNumber.length() > 0) {
            Intent callLandingActivity = new Intent(DialerActivity.this, CallLandingActivity.class);

            startActivity(callLandingActivity);
        }
    }

    public void numberOnClick(View view) {
        numberListener.numberOnClick(view);
    }


}
