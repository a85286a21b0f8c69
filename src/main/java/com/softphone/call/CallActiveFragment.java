/*
 * Builds the in-call screen for one answered line. newInstance stores the line in the arguments
 * bundle, and onCreateView reads it back, fills in the remote number and the recording icon, and
 * wires the hang-up, keypad and more buttons. The keypad button only posts a CallKeypadUIEvent on
 * the default EventBus, leaving the screen change to whatever subscriber handles it. The
 * switch-line button is worked out from the manager's count of busy lines, both when the view is
 * created and each time the fragment is shown again after being hidden.
 */
package com.softphone.call;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanralin.instavoip.android.softphone.call.CallActiveFragmentBase;
import com.lanralin.instavoip.android.softphone.events.ui.CallKeypadUIEvent;
import com.lanralin.instavoip.android.softphone.service.IVService;
import com.xobee.voice.R;

import de.greenrobot.event.EventBus;

/** The call of a line once it is answered: remote party, hang up, keypad, more, record indicator. */
public class CallActiveFragment extends CallActiveFragmentBase {
    private static final String ARG_LINE = "line";

    private int line;
    private View switchLineButton;

    public static CallActiveFragment newInstance(int line) {
        CallActiveFragment fragment = new CallActiveFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_LINE, line);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment must be created through newInstance, since that is the only place the line
        // argument is set.
        line = getArguments().getInt(ARG_LINE);
        View view = inflater.inflate(R.layout.fragment_call_active, container, false);
        ((TextView) view.findViewById(R.id.call_remote_party)).setText(
                IVService.getInstavoipMgr().getRemoteNumber(line));
        // callRecording is shared state from the base class and is read once here. INVISIBLE
        // rather than GONE keeps the icon's space, so the row does not shift when recording
        // toggles.
        view.findViewById(R.id.callbar_record_image).setVisibility(
                callRecording ? View.VISIBLE : View.INVISIBLE);

        bindCallButtons(view, R.id.call_hangup_button, line);
        view.findViewById(R.id.call_keypad_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new CallKeypadUIEvent(line, true));
            }
        });
        view.findViewById(R.id.call_more_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMorePopup(v);
            }
        });
        switchLineButton = view.findViewById(R.id.call_switch_line_button);
        showSwitchLine();
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // A hidden fragment misses line changes, such as the other call ending while this one is
        // in the background, so the button is refreshed when the fragment reappears.
        if (!hidden) {
            showSwitchLine();
        }
    }

    /** The other line can be switched to while it has a call. */
    private void showSwitchLine() {
        // More than one busy line means there is a second call to switch to; with only one, GONE
        // removes the button from the layout.
        boolean dualCall = IVService.getInstavoipMgr().linesInUseCount() > 1;
        switchLineButton.setVisibility(dualCall ? View.VISIBLE : View.GONE);
    }
}
