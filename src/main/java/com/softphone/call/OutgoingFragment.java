/*
 * Shows a call being placed on one line and keeps its status label current. newInstance puts the
 * line and the dual-call flag into the arguments bundle, and onCreateView reads them back and
 * binds hang-up through the base class. The fragment is registered on the default EventBus only
 * between onResume and onPause. While registered it gets each CallStatusEvent on the main thread
 * and keeps only those for its own line.
 */
package com.softphone.call;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lanralin.instavoip.android.softphone.events.CallStatusEvent;
import com.lanralin.instavoip.android.softphone.events.CallStatusEvent.CallStatus;
import com.lanralin.instavoip.android.softphone.call.CallActiveFragmentBase;
import com.lanralin.instavoip.android.softphone.service.IVService;
import com.xobee.voice.R;

import de.greenrobot.event.EventBus;

/** A call being placed on a line: the number, calling or ringing, hang up (and back to the other call). */
public class OutgoingFragment extends Fragment {
    private static final String ARG_LINE = "line";
    private static final String ARG_DUAL_CALL = "dual_call";

    private int line;
    private TextView statusText;

    public static OutgoingFragment newInstance(int line, boolean dualCall) {
        OutgoingFragment fragment = new OutgoingFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_LINE, line);
        args.putBoolean(ARG_DUAL_CALL, dualCall);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        line = getArguments().getInt(ARG_LINE);
        View view = inflater.inflate(R.layout.fragment_call_outgoing, container, false);
        ((TextView) view.findViewById(R.id.call_remote_party)).setText(
                IVService.getInstavoipMgr().getRemoteNumber(line));
        statusText = (TextView) view.findViewById(R.id.call_status);

        CallActiveFragmentBase.bindCallButtons(view, R.id.call_hangup_button, line);
        view.findViewById(R.id.call_switch_line_button).setVisibility(
                getArguments().getBoolean(ARG_DUAL_CALL) ? View.VISIBLE : View.GONE);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The current status is read before registering because events posted while paused were
        // never delivered, so the label could otherwise be stale.
        showStatus(IVService.getInstavoipMgr().getLineStatus(line));
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // This pairs with the register call in onResume, so the bus stops delivering events to the
        // fragment while it is not in the foreground.
        EventBus.getDefault().unregister(this);
    }

    public void onEventMainThread(CallStatusEvent event) {
        // Events for every line arrive through the same bus; ignoring other lines keeps the second
        // call's progress from changing this label.
        if (event.getLineID() == line) {
            showStatus(event.getCallStatus());
        }
    }

    private void showStatus(CallStatus status) {
        // Only OUTGOING_RINGBACK reads as ringing; every other status, including the one seen at
        // first display, shows calling.
        statusText.setText(status == CallStatus.OUTGOING_RINGBACK
                ? R.string.call_status_ringing : R.string.call_status_calling);
    }
}
