package com.lanralin.snapmobileandroid.objects;

import com.lanralin.instavoip.android.softphone.AndroidSoftphone;
import com.lanralin.instavoip.android.softphone.AppConstants;
import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.utilities.FormatPhoneNumber;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * What server and phone contacts share: name, numbers, email, favourite flag and presence
 * (-2 for a phone contact, which has none).
 */
public abstract class Contact implements Comparable<Contact>
{
	public boolean starred;
	public int presence = -2;
	public List<String> email = new ArrayList<>();
	protected String tags;

	private String firstName = "";
	private String lastName = "";
	private String workNumber = "";
	private String cellNumber = "";
	private String homeNumber = "";
	private String extension = "";
	private boolean chatAvailable;

	public String getFirstName()
	{
		return firstName;
	}

	public void setFirstName(String firstName)
	{
		this.firstName = firstName;
	}

	public String getLastName()
	{
		return lastName;
	}

	public void setLastName(String lastName)
	{
		this.lastName = lastName;
	}

	public String getWorkNumber()
	{
		return workNumber;
	}

	public void setWorkNumber(String workNumber)
	{
		this.workNumber = workNumber;
	}

	public String getCellNumber()
	{
		return cellNumber;
	}

	public void setCellNumber(String cellNumber)
	{
		this.cellNumber = cellNumber;
	}

	public String getHomeNumber()
	{
		return homeNumber;
	}

	public void setHomeNumber(String homeNumber)
	{
		this.homeNumber = homeNumber;
	}

	public String getExtension()
	{
		return extension;
	}

	public void setExtension(String extension)
	{
		this.extension = extension;
	}

	public String getTags()
	{
		return tags;
	}

	public boolean hasChat()
	{
		return chatAvailable;
	}

	public void setChatAvailable(boolean chatAvailable)
	{
		this.chatAvailable = chatAvailable;
	}

	/** "a@x.com;b@y.com" gives both addresses; an empty string leaves the list as it was. */
	protected void formatEmail(String emails)
	{
		if (!emails.isEmpty())
		{
			email = new ArrayList<>(Arrays.asList(emails.split(";")));
		}
	}

	/** First and last name joined by a space; either may be empty. */
	public String getWholeName()
	{
		return (firstName + " " + lastName).trim();
	}

	/** The first letters of the first and last words of the whole name, e.g. "JS" for "John Smith". */
	public String getInitials()
	{
		String[] words = getWholeName().split("\\s+");
		if (words[0].isEmpty()) return "";
		String initials = words[0].substring(0, 1);
		if (words.length > 1) initials += words[words.length - 1].substring(0, 1);
		return initials.toUpperCase(Locale.US);
	}

	/** The upper-case first letter of the whole name, which is what contacts are sorted by. */
	public String getSortingLetter()
	{
		String name = getWholeName();
		return name.isEmpty() ? "" : name.substring(0, 1).toUpperCase(Locale.US);
	}

	/** The avatar address (setting avatar_url) for the first non-empty email (md5 of the trimmed, lower-cased address); "" without one. */
	public String getGravitarURL()
	{
		for (String address : email)
		{
			String mail = address.trim().toLowerCase(Locale.US);
			if (mail.isEmpty()) continue;
			try
			{
				byte[] digest = MessageDigest.getInstance("MD5").digest(mail.getBytes(StandardCharsets.UTF_8));
				return AndroidSoftphone.getStringProperty("avatar_url", AppConstants.DEFAULT_AVATAR_URL)
						+ String.format("%032x", new BigInteger(1, digest));
			}
			catch (NoSuchAlgorithmException e)
			{
				return "";
			}
		}
		return "";
	}

	/** The extension, else the work, cell or home number, whichever is set first; "" when none is. */
	public String getFirstAvailableNumber()
	{
		for (String number : new String[]{extension, workNumber, cellNumber, homeNumber})
		{
			if (!number.isEmpty()) return number;
		}
		return "";
	}

	/** Whether any of the contact's numbers equals num once both lose their formatting. */
	public boolean hasNumber(String num)
	{
		String wanted = FormatPhoneNumber.removeFormat(num);
		if (wanted.isEmpty()) return false;
		for (String number : new String[]{extension, workNumber, cellNumber, homeNumber})
		{
			if (wanted.equals(FormatPhoneNumber.removeFormat(number))) return true;
		}
		return false;
	}

	/** Whether the call history entry's number is one of this contact's numbers. */
	public boolean compareCallHistory(CallHistory callHistory)
	{
		return hasNumber(callHistory.number);
	}

	/** A contact without presence shows black; ServerContact colours its presence states. */
	public int getPresenceColor()
	{
		return R.color.presence_black;
	}

	/**
	 * Favourites first; then contacts with a presence before those with NONE; then the whole name,
	 * ignoring case.
	 */
	@Override
	public int compareTo(Contact other)
	{
		if (starred != other.starred) return starred ? -1 : 1;
		boolean none = presence == ServerContact.NONE;
		boolean otherNone = other.presence == ServerContact.NONE;
		if (none != otherNone) return none ? 1 : -1;
		return getWholeName().toLowerCase(Locale.US).compareTo(other.getWholeName().toLowerCase(Locale.US));
	}
}
