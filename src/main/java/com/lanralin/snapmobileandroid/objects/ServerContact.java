/*
 * Represents contacts from the server's contact API and keeps them in the shared static list
 * serverContacts, which ContactFragment displays. GetServerContacts fetches one JSON page per run
 * starting at the offset contactNumber, turns each object into a ServerContact and then advances
 * the offset by 100, so repeated runs walk through the server's list. resetServerContacts cancels
 * the running fetch and returns the list and offset to their start. AddUpDelServerContact sends a
 * create, update or delete request for one contact, and a successful delete can be chained to a
 * create.
 */
package com.lanralin.snapmobileandroid.objects;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.SNAPApplication;
import com.lanralin.snapmobileandroid.fragments.tabs.ContactFragment;
import com.lanralin.snapmobileandroid.utilities.MutableInteger;

import java.net.HttpURLConnection;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerContact extends Contact
{
	public static final int ONLINE = 0;
	public static final int OFFLINE = 1;
	public static final int BUSY = 2;
	public static final int NONE = -1;
	public static ArrayList<Contact> serverContacts = new ArrayList<>();
	/**
	 * Keyed by extension; while null, every contact built by the string constructor is marked as
	 * without chat.
	 */
	public static Map<String, Boolean> availableContacts = null;
	public static boolean isGetting;
	public static int timesRun = 0;
	static final String TAG = "ServerContact";

	/**
	 * Offset of the next page to fetch; advanced by 100 per finished fetch and set back to 0 by
	 * resetContactNumber or resetServerContacts.
	 */
	private static int contactNumber;
	private String id;
	public String statusMessage = "";

	public ServerContact(Contact contact)
	{
		setFirstName(contact.getFirstName());
		setLastName(contact.getLastName());
		setWorkNumber(contact.getWorkNumber());
		setCellNumber(contact.getCellNumber());
		setHomeNumber(contact.getHomeNumber());
		// The email list is shared by reference, so a change through one contact shows in the
		// other.
		this.email = contact.email;

		// Extension, presence, id and status come only from another ServerContact; for any other
		// Contact they keep their defaults.
		if (contact instanceof ServerContact)
		{
			setExtension(contact.getExtension());
			presence = ((ServerContact)contact).presence;
			setId(((ServerContact)contact).getId());
			// The stored message, not the display form that getStatusMessage prefixes with " - ".
			statusMessage = ((ServerContact)contact).statusMessage;
		}

		starred = contact.starred;

		tags = contact.tags;

		setChatAvailable(contact.hasChat());
	}

	public ServerContact(String first, String last,
	                     String workPhone, String mobilePhone, String homePhone,
	                     String online, String extension, String email, String star,
	                     String tag, boolean pres, String id, String statusMessage)
	{
		setFirstName(first);
		setLastName(last);
		setWorkNumber(workPhone);
		setCellNumber(mobilePhone);
		setHomeNumber(homePhone);
		formatEmail(email);
		setId(id);
		setExtension(extension);
		starred = (star.equals("1"));

		tags = tag;
		this.statusMessage = statusMessage;

		if (ServerContact.availableContacts != null && ServerContact.availableContacts.containsKey(extension)) {
			setChatAvailable(true);
		} else {
			setChatAvailable(false);
		}

		// "" gives NONE, "open" ONLINE, "inactive" OFFLINE, and any other text, such as "away",
		// gives BUSY.
		if (online.contentEquals(""))
		{
			this.presence = NONE;
		}
		else if (online.contentEquals("open"))
		{
			this.presence = ONLINE;
		}
		else if (online.contentEquals("inactive"))
		{
			this.presence = OFFLINE;
		}
		else
			this.presence = BUSY;
	}

	public int getPresence()
	{
		return presence;
	}

	public String getId()
	{
		return id;
	}

	/**
	 * Returns the message ready to append after a name, e.g. "In a meeting" becomes " - In a
	 * meeting"; an empty message yields "".
	 */
	public String getStatusMessage()
	{
		return !"".equals(statusMessage) ? " - " + statusMessage : "";
	}

	public void setId(String id)
	{
		this.id = id;
	}

	/**
	 * After two fetches the next request asks for start=200; timesRun counts the fetches.
	 */
	public static void incContactNumber()
	{
		ServerContact.contactNumber += 100;
		ServerContact.timesRun++;
	}

	public static void resetContactNumber()
	{
		ServerContact.contactNumber = 0;
		ServerContact.timesRun = 0;
	}

	@Override
	public int getPresenceColor()
	{
		// OFFLINE has no case of its own and falls through to the final black, like NONE.
		switch (presence)
		{
			case ONLINE:
			{
				return R.color.presence_green;
			}
			case BUSY:
				return R.color.presence_red;
			case NONE:
				return R.color.presence_black;
		}
		return R.color.presence_black;
	}

	public static void resetServerContacts()
	{
		if (ContactFragment.serverContactsTask != null) ContactFragment.serverContactsTask.cancel(true);
		// Emptied first, so the adapter is told of the empty list.
		ServerContact.serverContacts.clear();
		if(ContactFragment.serverAdapter != null)
		{
			Collections.sort(serverContacts);
			ContactFragment.serverAdapter.notifyDataSetChanged();
		}
		ServerContact.contactNumber = 0;
		ServerContact.timesRun = 0;
		ServerContact.isGetting = false;

	}

	/**
	 * Same scan as the phone lookup, over serverContacts.
	 */
	public static ServerContact getContactForNumber(String num)
	{
		if(num == null || num.length() <= 0)
			return null;

		try {
			for (Contact contact : serverContacts) {
				if (contact.hasNumber(num)) {
					return (ServerContact) contact;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Expects params as: action name, the ServerContact to send, and "isUpdating" or another
	 * string; with "isUpdating" a fourth param is the contact to create once the delete succeeds.
	 */
	public static class AddUpDelServerContact extends AsyncTask<Object, Void, Void>
	{
		String task;
		ServerContact serverContact;
		String isUpdating;

		@Override
		protected Void doInBackground(Object... params) throws InvalidParameterException
		{
			task = (String) params[0];
			serverContact = (ServerContact) params[1];
			isUpdating = (String) params[2];
			// The contact's values are URL encoded, so '&', '=', '%' or a space stay in their
			// field, and "+15551234" is sent as "%2B15551234" so it is not decoded as a space.
			String request = "object=contact&action=" + task + "&domain=" + User.getDomain();
			request += "&user=" + User.getExtension();
			request += "&first_name=" + Uri.encode(serverContact.getFirstName());
			request += "&last_name=" + Uri.encode(serverContact.getLastName());
			request += "&work_phone=" + Uri.encode(serverContact.getWorkNumber());
			request += "&cell_phone=" + Uri.encode(serverContact.getCellNumber());
			request += "&home_phone=" + Uri.encode(serverContact.getHomeNumber());
			if(serverContact.getId()!= null && !"".equals(serverContact.getId())) {
				// The id is sent without encoding and left out when null or empty.
				request += "&contact_id=" + serverContact.getId();
			}

			if(serverContact.email.size() >= 1 && !"".equals(serverContact.email.get(0))) {
				request += "&email=" + Uri.encode(serverContact.email.get(0));
			}else{
            if(serverContact.email.size() >= 2 && !"".equals(serverContact.email.get(1))) {
                request += "&email=" + Uri.encode(serverContact.email.get(1));
            }
			}
			if(serverContact.getTags() != null && !"".equals(serverContact.getTags())) {
				String taglist = serverContact.getTags();
				// A leading comma is dropped, so ",fav,work" is sent as "fav,work".
				if (taglist.charAt(0) == ',') {
					taglist = taglist.substring(1);
				}
				request += "&tags=" + Uri.encode(taglist);
			}

			Log.d(TAG, "Action: " + task + " Tags: " + serverContact.getTags());


			// Starts at -1, so unless getApiData stores 200 or 202 in it, the chained create is
			// skipped.
			MutableInteger responseCode = new MutableInteger(-1);
			try
			{
				SNAPApplication.getApiData(User.user.getApiHostName(), request, responseCode);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

			if(responseCode.value == HttpURLConnection.HTTP_OK || responseCode.value == HttpURLConnection.HTTP_ACCEPTED)
			{
				// A fresh task creates params[3] with "notUpdating", so the chain stops after one
				// create.
				if(task.contentEquals("delete") && isUpdating.contentEquals("isUpdating"))
				{
					final Object contactToCreate = params[3];
					new Thread(new Runnable()
					{
						public void run()
						{
							new AddUpDelServerContact().execute("create", contactToCreate, "notUpdating");
						}
					}).start();
				}
			}

			return null;
		}
	}

	public static class GetServerContacts extends AsyncTask<Object, Void, JSONArray>
	{
		@Override
		protected JSONArray doInBackground(Object... params) throws InvalidParameterException
		{
			// Cleared again by resetServerContacts.
			isGetting = true;
			JSONArray arr = null;
			boolean includeDomain;
			if(params.length >= 2 && params[1] != null)
				includeDomain = (boolean) params[1];
			else includeDomain = false;

			String baseRequest = "object=contact&action=read&domain=" + User.getDomain();
			baseRequest += "&user=" + User.getExtension();
			if(!includeDomain) baseRequest += "&includeDomain=yes";
			String request = baseRequest + "&format=json&start=" + Integer.toString(contactNumber);

			try
			{
				MutableInteger responseCode = new MutableInteger(-1);
				String result = SNAPApplication.getApiData(User.user.getApiHostName(), request, responseCode, 12000, 40000, true);
				arr = new JSONArray(result);
			}
			catch (JSONException ignored)
			{
				System.err.println("No data read in getServerContact");
			}
			catch (Exception e)
			{
				e.printStackTrace();
				System.err.println("General exception in getServerContact");
			}

			return arr;
		}

		@Override
		protected void onPostExecute(JSONArray result)
		{
			if(result != null)
			{
				if(result.length() > 0 && contactNumber == 0)
				{
					// A non-empty first page replaces the list and later pages add to it, so an
					// empty or failed fetch keeps the previous contacts. A null result throws
					// inside the try and is only logged.
					serverContacts.clear();
				}
			}

			try
			{
				for (int i = 0; i < result.length(); i++)
				{
					String first;
					String last;
					String workPhone;
					String mobilePhone;
					String homePhone;
					String extension;
					String presence;
					String statusMessage;
					String id;
					String star = "";
					String tag = "";
					JSONObject json_data = result.getJSONObject(i);

					if (json_data.has("tags"))
					{
						tag = json_data.getString("tags");
						// Any tags text containing "fav" stars the contact, e.g. "work,fav2" as
						// well as "fav".
						if (json_data.getString("tags").contains("fav"))
						{
							star = "1";
						}
					}

					// first_name, last_name and email are read without a has check, so an object
					// lacking one throws and ends the loop; contacts added before it stay in the
					// list.
					first = json_data.getString("first_name");
					last = json_data.getString("last_name");
					workPhone = (json_data.has("work_phone")) ? json_data.getString("work_phone") : "";
					mobilePhone = (json_data.has("cell_phone")) ? json_data.getString("cell_phone") : "";
					homePhone = (json_data.has("home_phone")) ? json_data.getString("home_phone") : "";
					extension = (json_data.has("user")) ? json_data.getString("user") : "";
					presence = (json_data.has("presence")) ? json_data.getString("presence") : "";
					// A missing contact_id leaves the id null, so AddUpDelServerContact later
					// omits contact_id for that contact.
					id = (json_data.has("contact_id"))? json_data.getString("contact_id") : null;
					statusMessage = json_data.has("message") ? json_data.getString("message") : "";
					ServerContact contact = new ServerContact(first, last, workPhone, mobilePhone,
						homePhone, presence, extension, json_data.getString("email"), star, tag, json_data.has("message"), id, statusMessage);
					serverContacts.add(contact);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			// The offset advances after every fetch, even a null, empty or partly read one, before
			// ContactFragment is told of the update.
			incContactNumber();
			ContactFragment.onUpdate(false);
		}
	}
}
