/*
 * Shows the call ringing in on one line, with answer and decline controls. newInstance puts the
 * line and a dual-call flag into the arguments bundle, and onCreateView reads both back. Answering
 * goes straight to the manager, while decline hands the decline button's id and the line to the
 * base class's bindCallButtons. The switch-line button follows the dual-call flag given at
 * creation and is never recomputed afterwards.
 */
package com.softphone.call;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lanralin.instavoip.android.softphone.call.CallActiveFragmentBase;
import com.lanralin.instavoip.android.softphone.service.IVService;
import com.xobee.voice.R;


/** A call coming in on a line: the caller, answer and decline (and back to the other call). */
public class IncomingFragment extends Fragment {
    private static final String ARG_LINE = "line";
    private static final String ARG_DUAL_CALL = "dual_call";

    public static IncomingFragment newInstance(int line, boolean dualCall) {
        IncomingFragment fragment = new IncomingFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_LINE, line);
        args.putBoolean(ARG_DUAL_CALL, dualCall);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The value is final so that the answer click listener below can capture it.
        final int line = getArguments().getInt(ARG_LINE);
        View view = inflater.inflate(R.layout.fragment_call_incoming, container, false);
        ((TextView) view.findViewById(R.id.call_remote_party)).setText(
                IVService.getInstavoipMgr().getRemoteNumber(line));

        view.findViewById(R.id.call_answer_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IVService.getInstavoipMgr().answerCall(line);
            }
        });
        CallActiveFragmentBase.bindCallButtons(view, R.id.call_decline_button, line);
        view.findViewById(R.id.call_switch_line_button).setVisibility(
                getArguments().getBoolean(ARG_DUAL_CALL) ? View.VISIBLE : View.GONE);
        return view;
    }
}
