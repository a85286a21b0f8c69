/*
 * Shows an about screen that fills one TextView with the open source component list from a string
 * resource and another with the Apache license text read from a raw resource.
 */
package com.lanralin.instavoip.android.softphone.settings;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.xobee.voice.R;

import java.io.IOException;
import java.io.InputStream;

public class AboutOpenSource extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.about_open_source);
		// Reference TextView
		TextView list = (TextView) findViewById(R.id.about_open_source_list),
			license = (TextView) findViewById(R.id.about_open_source_license);

		// The list of Open Source components
		list.setText(R.string.about_open_source_list);

		// Get the text of the Apache license
		try
		{
			InputStream is = getResources().openRawResource(R.raw.apachelicense);
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			// The regex removes each tab or newline that is followed by two or more whitespace
			// characters, so "\n    text" becomes "text" and indented wrapped lines are joined.
			license.setText(new String(buffer).replaceAll("[\t\n]\\s{2,}",""));
		}
		catch (IOException e)
		{
		}
	}
}
