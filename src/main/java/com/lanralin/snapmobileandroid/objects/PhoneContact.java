/*
 * Loads the device's contacts that have a phone number into the shared static list myPhoneContacts
 * and answers number lookups against it. getContacts clears the list, then for each contact runs
 * one phone query and one email query, builds a PhoneContact and finally sorts the list with
 * compareTo. getContactForNumber scans the same list, so it finds nothing until getContacts has
 * run. Company, title and address setters ignore empty strings, and their getters turn an unset
 * field into "".
 */
package com.lanralin.snapmobileandroid.objects;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PhoneContact extends Contact
{
	public List<String> website = new ArrayList<>();
	public static ArrayList<Contact> myPhoneContacts = new ArrayList<>();
	private static final String TAG = "PhoneContact";
	private String companyName;
	private String companyTitle;
	private String email;
	private String websites;
	private String workAddress;
	private String homeAddress;

	public static void getContacts(Context context)
	{
		// Without a context the previous list is left untouched.
		if (context == null) return;

		destroyPhoneContacts();

		String firstName;
		String lastName;
		String workPhone = "";
		String cellPhone = "";
		String homePhone = "";
		String star;
		Cursor cr1;
		ContentResolver cr = context.getContentResolver();

		Cursor cursor = null;
		try
		{
			cursor = cr.query(
				ContactsContract.Contacts.CONTENT_URI,
				null,
				ContactsContract.Contacts.HAS_PHONE_NUMBER + "='1'",
				null, null);
		}
		catch (SecurityException ignored)
		{
		}

		// If the contacts permission is missing the query throws, the exception is swallowed and
		// cursor stays null, so the list ends up empty.
		if (cursor != null && cursor.getCount() > 0)
		{
			while (cursor.moveToNext())
			{
				String contact_id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));

				String display_name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				star = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.STARRED));

					cr1 = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						null,
						ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
						new String[]{contact_id},
						null);

				while (cr1 != null && cr1.moveToNext())
				{
					String phoneNumber = cr1.getString(cr1.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					// A later number of the same type overwrites an earlier one, so only the last
					// home, mobile or work number is kept.
					switch (cr1.getInt(cr1.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)))
					{
						case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
							homePhone = phoneNumber;
							break;
						case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
							cellPhone = phoneNumber;
							break;
						case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
							// an "other" number only fills in a missing mobile number
							if (cellPhone.equals("")) cellPhone = phoneNumber;
							break;
						case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
							workPhone = phoneNumber;
							break;
						default:
							break;
					}
				}

				if (cr1 != null)
					cr1.close();

				Cursor phones = null;
				List<String> emailAddress = new ArrayList<>();
				try
				{
					phones = cr.query(ContactsContract.Data.CONTENT_URI, null,
						ContactsContract.Data.CONTACT_ID + "=?" + " AND " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'",
						new String[]{String.valueOf(contact_id)}, null);
					while (phones != null && phones.moveToNext())
					{
						emailAddress.add(phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)));
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				if (phones != null)
					phones.close();
				// Emails are joined with a trailing separator, e.g. a@x and b@y become "a@x;b@y;".
				StringBuilder em = new StringBuilder();
				for (int g = 0; g < emailAddress.size(); g++)
				{
					em.append(emailAddress.get(g)).append(';');
				}

				// The whole display name becomes the first name, which is what compareTo sorts on.
				firstName = display_name;
				lastName = "";

				Contact contact = new PhoneContact(firstName, lastName, workPhone, cellPhone, homePhone, star, em.toString(), "", "", "", "", "");

				myPhoneContacts.add(contact);

				// These variables live outside the loop, so without this reset a contact with no
				// work number would inherit the previous contact's.
				workPhone = "";
				cellPhone = "";
				homePhone = "";
			}
		}

		if (cursor != null)
			cursor.close();

		try {
			Collections.sort(myPhoneContacts);
		}
		catch (Exception ex) {
			Log.w(TAG, "Unknown exception:");
			ex.printStackTrace();
		}
	}

	/**
	 * Splits on single spaces, so "a.com b.com" gives two entries; an empty string keeps the
	 * existing empty list.
	 */
	protected void formatWebsites(String b)
    {
        if (!b.isEmpty())
        {
            String[] lines = b.split(" ");
            website = new ArrayList<>(Arrays.asList(lines));
        }
    }

	public PhoneContact(String first, String last,
	                    String workPhone, String mobilePhone, String homePhone,
	                    String star, String email, String websites, String companyName, String companyTitle, String workAddress, String homeAddress)
	{
		setFirstName(first);
		setLastName(last);
		setWorkNumber(workPhone);
		setCellNumber(mobilePhone);
		setHomeNumber(homePhone);
		formatEmail(email);
		formatWebsites(websites);
		setCompanyName(companyName);
		setCompanyTitle(companyTitle);
		setWorkAddress(workAddress);
		setHomeAddress(homeAddress);
		// Only the exact string "1" marks the contact as starred.
		starred = (star.equals("1"));
	}

	/**
	 * An empty string is ignored, so a field the constructor got as "" stays null and its getter
	 * returns "". The other setters below follow the same rule.
	 */
	public void setCompanyName(String u)
	{
		if (!"".equals(u)) companyName = u;
	}

	public String getCompanyName()
	{
		if (companyName == null) return "";
		else return companyName;
	}

	public void setCompanyTitle(String u)
	{
		if (!"".equals(u)) companyTitle = u;
	}

	public String getCompanyTitle()
	{
		if (companyTitle == null) return "";
		else return companyTitle;
	}

	public void setWorkAddress(String u)
	{
		if (!"".equals(u)) workAddress = u;
	}

	public String getWorkAddress()
	{
		if (workAddress == null) return "";
		else return workAddress;
	}

	public void setHomeAddress(String u)
	{
		if (!"".equals(u)) homeAddress = u;
	}

	public String getHomeAddress()
	{
		if (homeAddress == null) return "";
		else return homeAddress;
	}

	public static void destroyPhoneContacts()
	{
		myPhoneContacts.clear();
	}

	/**
	 * Starred contacts come first. With equal starring and neither presence -2, a contact whose
	 * presence is NONE sorts after one with any other presence. Remaining ties use a
	 * case-insensitive first-name comparison, e.g. unstarred "adam" with presence NONE sorts after
	 * unstarred "Zoe" with ONLINE.
	 */
	@Override
	public int compareTo(Contact comp)
	{
		if (this.starred && !comp.starred)
		{
			return -1;
		}
		else if (!this.starred && comp.starred)
		{
			return 1;
		}
		else
		{
			if (this.presence != -2 && comp.presence != -2)
			{
				if (this.presence == ServerContact.NONE && comp.presence != ServerContact.NONE)
				{
					return 1;
				}
				else if (this.presence != ServerContact.NONE && comp.presence == ServerContact.NONE)
				{
					return -1;
				}
			}

			return this.getFirstName().toLowerCase().compareTo(comp.getFirstName().toLowerCase());
		}
	}


	/**
	 * Returns the first entry whose hasNumber matches, or null for a null or empty number or no
	 * match; any exception during the scan is printed and null returned.
	 */
	public static PhoneContact getContactForNumber(String num)
	{
		if (num == null || num.length() <= 0)
			return null;

		try
		{
			for (Contact contact : myPhoneContacts)
			{
				if (contact.hasNumber(num))
				{
					return (PhoneContact) contact;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
}
