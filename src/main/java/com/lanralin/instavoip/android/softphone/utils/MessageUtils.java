/*
 * Builds and shows cancelable alert dialogs from plain strings, from a ShowUIMessageEvent, or from
 * a string resource found by mapping a Call.Error or Account.Error value. Each of the three
 * showMessageDialog overloads logs the message and hands the dialog to show, which dismisses it
 * after DialogSelfDismissTimeout from a timer task. getTypedMessageResourceID returns 0 for a type
 * or value it has no mapping for.
 */
package com.lanralin.instavoip.android.softphone.utils;

import android.app.AlertDialog;
import android.content.Context;

import com.lanralin.instavoip.android.softphone.events.ShowUIMessageEvent;
import com.unicoi.instavoip.callmgr.Account;
import com.unicoi.instavoip.callmgr.Call;
import com.xobee.voice.R;

import java.util.Timer;
import java.util.TimerTask;

public class MessageUtils
{
	public static final String TAG = "MessageUtils";
	/**
	 * Milliseconds a shown dialog stays up before its timer task dismisses it.
	 */
	public static final Integer DialogSelfDismissTimeout = 5000;

	/**
	 * Simple method to display message string to user (via an alert box)
	 */
	public static AlertDialog showMessageDialog(Context ctx, String title, String msg)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setCancelable(true);
		// For protection also log message
		AppLog.d(TAG, "Message displayed to user, title: " + title + " message: " + msg);
		AlertDialog dialog = builder.create();
		show(dialog);
		return dialog;
	}

	public static AlertDialog showMessageDialog(Context ctx, ShowUIMessageEvent event)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		// The event fills in the builder itself; setCancelable is called after it, so it overrides
		// any cancelable setting the event made.
		event.populateBuilder(builder);
		builder.setCancelable(true);
		// For protection also log message
		AppLog.d(TAG, "Message displayed to user, title: " + event.getTitle(ctx) + " message: " + event.getMessage(ctx));
		AlertDialog dialog = builder.create();
		show(dialog);
		return dialog;
	}

	public static <T> AlertDialog showMessageDialog(final Context ctx, int title, Class<T> t, T stringRef)
	{
		// The id is 0 when getTypedMessageResourceID has no mapping for the class or value; unlike
		// the other overloads, the builder is not made cancelable here, but show sets that on the
		// dialog anyway.
		int stringId = getTypedMessageResourceID(t, stringRef);
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(title);
		builder.setMessage(stringId);

		// For diagnostic just get the string
		AppLog.d(TAG, "Message displayed to user, title: " + ctx.getResources().getString(title) + " message: " + ctx.getResources().getString(stringId));
		AlertDialog dialog = builder.create();
		show(dialog);
		return dialog;
	}

	/**
	 * Makes the dialog close on back and on touches outside it, shows it, then starts a separate
	 * Timer for this dialog whose single task dismisses it once the delay has passed.
	 */
	private static void show(final AlertDialog dialog)
	{
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		dialog.show();
		final Timer timer=new Timer();
		timer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				dialog.dismiss();
				// Cancelling the Timer ends its background thread once the one task has run.
				timer.cancel();
			}
		}, DialogSelfDismissTimeout);
	}

	/**
	 * Picks the branch by the Class argument, which must match the runtime type of resId or the
	 * cast throws ClassCastException. For example, (Call.Error.class, Call.Error.TIMEOUT) gives
	 * R.string.call_error_timeout. Any other class, or a constant without a case, leaves the
	 * result at 0.
	 */
	public static <T> int getTypedMessageResourceID(Class<T> t, T resId)
	{
		int messageId = 0;

		if (Call.Error.class.isAssignableFrom(t))
		{
			// -- Map Call Error IDs --
			Call.Error errorId = (Call.Error) resId;
			// Switching on a null errorId throws NullPointerException.
			switch (errorId)
			{
				case NONE:
					messageId = R.string.call_error_none;
					break;
				case NETWORK:
					messageId = R.string.call_error_network;
					break;
				case MEMORY:
					messageId = R.string.call_error_memory;
					break;
				case PROTOCOL:
					messageId = R.string.call_error_protocol;
					break;
				case TIMEOUT:
					messageId = R.string.call_error_timeout;
					break;
				case SESSION_CREATE:
					messageId = R.string.call_error_session_create;
					break;
				case MEDIA_NEGOTIATION:
					messageId = R.string.call_error_media_negotiation;
					break;
				case BAD_REQUEST:
					messageId = R.string.call_error_bad_request;
					break;
				case SERVER_FAILURE:
					messageId = R.string.call_error_server_failure;
					break;
				case AUTHENTICATION:
					messageId = R.string.call_error_authentication;
					break;
				case PEER_REJECTED:
					messageId = R.string.call_error_peer_rejected;
					break;
				case PEER_NOT_FOUND:
					messageId = R.string.call_error_peer_not_found;
					break;
				case NO_CALL_CONTEXT:
					messageId = R.string.call_error_no_call_context;
					break;
				case NO_ACCOUNT:
					messageId = R.string.call_error_no_account;
					break;
			}
		}
		else if (Account.Error.class.isAssignableFrom(t))
		{
			// -- Map Account Error IDs --
			Account.Error errorId = (Account.Error) resId;
			switch (errorId)
			{
				case NONE:
					messageId = R.string.account_error_none;
					break;
				case CREATE_FAILURE:
					messageId = R.string.account_error_create_failure;
					break;
				case DESTROY_FAILURE:
					messageId = R.string.account_error_destroy_failure;
					break;
				case PROTOCOL_ERROR:
					messageId = R.string.account_error_protocol_error;
					break;
				case REGISTER_FAILURE:
					messageId = R.string.account_error_register_failure;
					break;
				case DEREGISTER_FAILURE:
					messageId = R.string.account_error_deregister_failure;
					break;
				case PROXY_ERROR:
					messageId = R.string.account_error_proxy_error;
					break;
				case PROXY_AUTH_FAILURE:
					messageId = R.string.account_error_proxy_auth_failure;
					break;
				case PROXY_TIMEOUT:
					messageId = R.string.account_error_proxy_timeout;
					break;
				case RESTART_FAILURE:
					messageId = R.string.account_error_restart_failure;
					break;
			}
		}

		return messageId;
	}
}
