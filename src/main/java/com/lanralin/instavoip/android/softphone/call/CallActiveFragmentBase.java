package com.lanralin.instavoip.android.softphone.call;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import androidx.fragment.app.Fragment;

import com.lanralin.instavoip.android.softphone.AndroidSoftphone;
import com.lanralin.instavoip.android.softphone.CallActivity;
import com.lanralin.instavoip.android.softphone.events.ui.CallHangupUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallSwitchLinesUIEvent;
import com.xobee.voice.R;

import de.greenrobot.event.EventBus;

/**
 * Base of the active call screen: the state shared by every line's screen and the "more" popup,
 * whose buttons CallActivity handles (moreRecord, moreHideCall).
 */
public class CallActiveFragmentBase extends Fragment {
    /** Set while the keypad is open to transfer the call. */
    public static boolean assistTransfer = false;
    /** Whether the user's calls are being recorded. */
    public static boolean callRecording = false;
    public static PopupWindow changeStatusPopUp;

    /** Opens the "more" popup below the anchor. */
    protected void showMorePopup(View anchor) {
        View content = getLayoutInflater().inflate(R.layout.call_more_popup, null);
        ((Button) content.findViewById(R.id.call_more_record)).setText(
                callRecording ? R.string.call_stop_recording : R.string.call_record);
        changeStatusPopUp = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        changeStatusPopUp.showAsDropDown(anchor);
    }

    /** Wires a line's call screen: the button that ends the call and the switch-line button. */
    public static void bindCallButtons(View view, int hangupButtonId, final int line) {
        view.findViewById(hangupButtonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CallActivity.userHangup = true;
                EventBus.getDefault().post(new CallHangupUIEvent(line));
            }
        });
        view.findViewById(R.id.call_switch_line_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new CallSwitchLinesUIEvent(AndroidSoftphone.otherLine(line)));
            }
        });
    }
}
