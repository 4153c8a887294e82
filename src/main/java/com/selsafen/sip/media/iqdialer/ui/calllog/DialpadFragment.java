package com.selsafen.sip.media.iqdialer.ui.calllog;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.selsafen.sip.media.iqdialer.db.CallLogHelper;
import com.selsafen.sip.media.iqdialer.ui.CallLandingActivity;
import com.selsafen.sip.media.iqdialer.ui.MainActivity;
import com.selsafen.sip.media.iqdialer.ui.StartActivity;
import com.selsafen.sip.media.iqdialer.ui.callback.OnNumberListener;
import com.selsafen.sip.media.iqdialer.ui.generic.AppSettingsActivity;
import com.selsafen.sip.media.iqdialer.ui.generic.PhoneNumberText;
import com.selsafen.sip.media.iqdialer.utils.AppConstants;
import com.selsafen.sip.media.iqdialer.utils.SipUtils;

/**
 * This class is for Dial pad fragment of the application
 */
public final class DialpadFragment extends Fragment implements OnNumberListener {

    PhoneNumberText numberField;
    int cursorStart;
    int cursorEnd;
    String currentText;
    CallLogHelper dbHelper;
    ToneGenerator toneGenerator = null;
    int digitStep = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(com.app.iqdialer.R.layout.activity_dialpad, container, false);
        // Stored statically. numberOnClick, onNumberEntered and the visibility handler find their
        // views through it.
        AppSettingsActivity.dialpadView = view;
        ImageButton backSpace = view.findViewById(com.app.iqdialer.R.id.backDelete);
        LinearLayout zeroBtn = view.findViewById(com.app.iqdialer.R.id.num_zero);
        ImageButton dialCall = view.findViewById(com.app.iqdialer.R.id.phone_dial);

        numberField = view.findViewById(com.app.iqdialer.R.id.dailedNumber);
        numberField.setRawInputType(InputType.TYPE_CLASS_TEXT);
        setHasOptionsMenu(true);

        dbHelper = new CallLogHelper(getActivity());

        backSpace.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // No selection at the start deletes nothing. A caret deletes the char before it. A
                // range deletes the range. E.g. "12345" with the caret at 3 becomes "1245" with
                // the caret at 2.
                cursorStart = numberField.getSelectionStart();
                cursorEnd = numberField.getSelectionEnd();
                currentText = numberField.getText().toString();
                String text = currentText;

                if (cursorStart == 0 && cursorEnd == 0) {
                    // Nothing to delete
                } else if (cursorStart == cursorEnd && cursorStart > 0) {
                    String start = currentText.substring(0, cursorStart);
                    // Byte length is used as the end index. It equals the char count only while
                    // the text is single-byte chars such as digits, "*", "#" and "+".
                    String end = currentText.substring(cursorStart, currentText.getBytes().length);
                    text = start.substring(0, start.getBytes().length - 1) + end;
                    cursorStart = cursorStart - 1;
                } else if (cursorStart != cursorEnd) {
                    String start = currentText.substring(0, cursorStart);
                    String end = currentText.substring(cursorEnd, currentText.getBytes().length);
                    text = start + end;
                }

                numberField.setText(text);
                // After deleting a range, cursorStart is unchanged, so the caret lands where the
                // range began.
                numberField.setSelection(cursorStart);
            }
        });

        dialCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With no connected network, only a toast appears. The dialed number is left
                // untouched and no call starts.
                ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                boolean isConnected = activeNetwork != null && activeNetwork.isConnected() && activeNetwork.isAvailable();
                if (!isConnected) {
                    Toast.makeText(getActivity().getBaseContext(), "Please Check your Internet Connection", Toast.LENGTH_SHORT).show();
                    return;
                }
                AppSettingsActivity.isCallActive = true;
                AppSettingsActivity.dialedNumber = numberField.getText().toString();

                // An empty field recalls the last dialed number instead of calling. A second press
                // dials it.
                if (AppSettingsActivity.dialedNumber.equals("")) {
                    String dialNumber = dbHelper.getLastDialedNumber();
                    numberField.setText(dialNumber);

                    return;
                }

                if (!AppSettingsActivity.dialedNumber.equals("") && AppSettingsActivity.dialedNumber.length() > 0) {

                    // Strips spaces and every non-alphanumeric, so "+", "*" and "#" are dropped:
                    // "+1 555*0100" becomes "15550100".
                    AppSettingsActivity.dialedNumber = AppSettingsActivity.dialedNumber.replaceAll("\\s", "");
                    AppSettingsActivity.dialedNumber = AppSettingsActivity.dialedNumber.replaceAll("[^a-zA-Z0-9]+", "");

                    // No extras are passed. The number travels only in
                    // AppSettingsActivity.dialedNumber.
                    Intent in = new Intent(getActivity(), CallLandingActivity.class);
                    getActivity().startActivity(in);

                }
            }
        });

        backSpace.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                numberField.setText("");
                return true;
            }
        });
        // Long-pressing zero inserts "+" at the caret instead of "0".
        zeroBtn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                appendDigit("+");
                return true;
            }
        });
        return view;
    }

    @Override
    public void numberOnClick(View v) {

        numberField = AppSettingsActivity.dialpadView.findViewById(com.app.iqdialer.R.id.dailedNumber);

        // appendDigit inserts only while the length is at most 15, so dialpad input stops at 16
        // chars, well before this 40 limit.
        if (numberField.getText().toString().length() < 40) {
            // Fades the key out over 100 ms and back over another 100 ms, since REVERSE plays one
            // repeat backwards.
            Animation fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
            fadeAnimation.setDuration(100);
            fadeAnimation.setInterpolator(new LinearInterpolator());
            fadeAnimation.setBackgroundColor(android.graphics.Color.WHITE);
            fadeAnimation.setRepeatCount(1);
            fadeAnimation.setRepeatMode(Animation.REVERSE);

            v.startAnimation(fadeAnimation);
            switch (v.getId()) {
                case com.app.iqdialer.R.id.num_one:
                    appendDigit("1");
                    break;
                case com.app.iqdialer.R.id.num_two:
                    appendDigit("2");
                    break;
                case com.app.iqdialer.R.id.num_three:
                    appendDigit("3");
                    // The "3" key also triggers SipUtils.fetchServerSettings on every tap.
                    SipUtils.fetchServerSettings(MainActivity.appContext);
                    break;
                case com.app.iqdialer.R.id.num_four:
                    appendDigit("4");
                    break;
                case com.app.iqdialer.R.id.num_five:
                    appendDigit("5");
                    break;
                case com.app.iqdialer.R.id.num_six:
                    appendDigit("6");
                    break;
                case com.app.iqdialer.R.id.num_seven:
                    appendDigit("7");
                    break;
                case com.app.iqdialer.R.id.num_eight:
                    appendDigit("8");
                    break;
                case com.app.iqdialer.R.id.num_nine:
                    appendDigit("9");
                    break;
                case com.app.iqdialer.R.id.num_star:
                    appendDigit("*");
                    break;
                case com.app.iqdialer.R.id.num_hash:
                    appendDigit("#");
                    break;
                case com.app.iqdialer.R.id.num_zero:
                    appendDigit("0");
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Inserts at the caret and moves the caret one right, e.g. "123" with the caret at 1 plus "9"
     * gives "1923" with the caret at 2. It does nothing once the text is over 15 chars.
     */
    private void appendDigit(String digit) {
        String typedText = numberField.getText().toString();
        cursorStart = numberField.getSelectionStart();
        if (numberField.getText().length() <= 15) {

            typedText = typedText.substring(0, cursorStart) + digit + typedText.substring(cursorStart, typedText.getBytes().length);
            cursorStart = cursorStart + 1;
            numberField.setText(typedText);
            numberField.setSelection(cursorStart);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Inflate the menu items for use in the action bar
        inflater.inflate(com.app.iqdialer.R.menu.dialpad_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case com.app.iqdialer.R.id.action_settings:
                // Turns off auto-login and restarts at StartActivity. Both commit and apply write
                // the same edit.
                SharedPreferences.Editor editor = MainActivity.instance.getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE).edit();
                editor.putBoolean(AppConstants.autoLoginKey, false);
                editor.commit();
                editor.apply();
                MainActivity.instance.finish();
                MainActivity.instance.startActivity(new Intent(MainActivity.instance, StartActivity.class));
                break;
            case com.app.iqdialer.R.id.action_exit:
                MainActivity.showExitDialog();
                break;

            case com.app.iqdialer.R.id.action_refersh:
                MainActivity.reconnect();
                break;


            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onNumberEntered(String number) {

        if (AppSettingsActivity.dialpadView != null) {

            TextView connectionTxt = AppSettingsActivity.dialpadView.findViewById(com.app.iqdialer.R.id.statusTxt);
            connectionTxt.setText(number);
        }

        if (AppSettingsActivity.dialpadView != null && AppSettingsActivity.registrationFailed) {
            ImageView imageView = AppSettingsActivity.dialpadView.findViewById(com.app.iqdialer.R.id.status_icon);
            imageView.setImageResource(com.app.iqdialer.R.drawable.disconnect);
        } else if (AppSettingsActivity.dialpadView != null && !AppSettingsActivity.registrationFailed) {
            ImageView imageView = AppSettingsActivity.dialpadView.findViewById(com.app.iqdialer.R.id.status_icon);
            imageView.setImageResource(com.app.iqdialer.R.drawable.online);
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        refresh();
        // Keeps the soft keyboard hidden, since the dialpad keys supply the input.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void setUserVisibleHint(boolean isVisible) {
        super.setUserVisibleHint(isVisible);
        if (isVisible && AppSettingsActivity.contactPicked) {
            // Applies the number picked in ContactsFragment once, then clears contactPicked so later
            // visibility changes leave the field alone.
            AppSettingsActivity.dialedNumber = AppSettingsActivity.dialedNumber.replaceAll("[^a-zA-Z0-9]+", "");
            EditText editText = AppSettingsActivity.dialpadView.findViewById(com.app.iqdialer.R.id.dailedNumber);
            editText.setText(AppSettingsActivity.dialedNumber);
            AppSettingsActivity.contactPicked = false;
        }
    }

    @Override
    public void refresh() {
    }
}
