package com.lanralin.instavoip.android.softphone.dialpad;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.instavoip.android.softphone.service.IVService;
import com.xobee.voice.R;

/**
 * The dialpad: its keys type digits into the number field. In a call each key also sends its
 * DTMF tone on the line; outside a call the call button dials the number.
 */
public class DialerTextFragment extends Fragment {
    private static final String ARG_IN_CALL = "in_call";
    private static final String ARG_TRANSFER = "transfer";
    private static final String ARG_TRANSFER_LINE_ID = "transfer_line_id";
    private static final String ARG_LINE_ID = "line_id";

    private static final int[] KEYS = {
            R.id.dialpad_key_1, R.id.dialpad_key_2, R.id.dialpad_key_3,
            R.id.dialpad_key_4, R.id.dialpad_key_5, R.id.dialpad_key_6,
            R.id.dialpad_key_7, R.id.dialpad_key_8, R.id.dialpad_key_9,
            R.id.dialpad_key_star, R.id.dialpad_key_0, R.id.dialpad_key_pound
    };

    private EditText digits;

    /**
     * @param inCall         the keypad of a call (DTMF on lineID) rather than the dialer
     * @param transfer       dialing the target of a transfer
     * @param transferLineID the line being transferred, -1 when not transferring
     * @param lineID         the call's line, -1 outside a call
     */
    public static DialerTextFragment newInstance(boolean inCall, boolean transfer, int transferLineID, int lineID) {
        DialerTextFragment fragment = new DialerTextFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_IN_CALL, inCall);
        args.putBoolean(ARG_TRANSFER, transfer);
        args.putInt(ARG_TRANSFER_LINE_ID, transferLineID);
        args.putInt(ARG_LINE_ID, lineID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final boolean inCall = getArguments().getBoolean(ARG_IN_CALL);
        final int lineID = getArguments().getInt(ARG_LINE_ID);
        View view = inflater.inflate(R.layout.fragment_dialer_text, container, false);
        digits = (EditText) view.findViewById(R.id.dialer_digits);

        View.OnClickListener keyListener = new View.OnClickListener() {
            @Override
            public void onClick(View key) {
                char digit = ((String) key.getTag()).charAt(0);
                digits.append(String.valueOf(digit));
                if (inCall) {
                    IVService.getInstavoipMgr().sendDtmf(lineID, digit);
                }
            }
        };
        for (int key : KEYS) {
            view.findViewById(key).setOnClickListener(keyListener);
        }

        View callButton = view.findViewById(R.id.dialer_call_button);
        if (inCall) {
            callButton.setVisibility(View.GONE);
        } else {
            callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String number = digits.getText().toString();
                    if (number.length() > 0) {
                        ((MainActivityTabbed) getActivity()).callNumber(number);
                    }
                }
            });
        }
        return view;
    }

    /** The main screen's dial button would cover the # key: it is hidden while the dialer shows. */
    @Override
    public void onStart() {
        super.onStart();
        showDialButton(false);
    }

    @Override
    public void onStop() {
        super.onStop();
        showDialButton(true);
    }

    private void showDialButton(boolean visible) {
        if (getActivity() instanceof MainActivityTabbed) {
            ((MainActivityTabbed) getActivity()).changeVisibleFab(visible);
        }
    }
}
