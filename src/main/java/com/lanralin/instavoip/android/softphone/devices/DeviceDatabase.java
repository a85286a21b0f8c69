package com.lanralin.instavoip.android.softphone.devices;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

import com.google.gson.Gson;
import com.lanralin.instavoip.android.softphone.AndroidSoftphone;
import com.lanralin.instavoip.android.softphone.exception.DevicePropertiesNotLoadedException;
import com.lanralin.instavoip.android.softphone.service.InstavoipManager;
import com.lanralin.instavoip.android.softphone.utils.AppLog;
import com.xobee.voice.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class DeviceDatabase {

	public static final String TAG = "DeviceDatabase";
	public ArrayList<Manufacturer> manufacturerList = new ArrayList<>();
	public ArrayList<Product> productList = new ArrayList<>();
	public ArrayList<Device> deviceList = new ArrayList<>();
	
	public static DeviceProperties currentDevice;
	
	/*
	 * Loads the device database from the bundled raw JSON resource.
	 * Returns null if the resource could not be read.
	 */
	public static DeviceDatabase loadProperties(Context context)
	{
		// Replaced by the parsed instance on success; becomes null if reading the resource throws
		// IOException.
		DeviceDatabase db = new DeviceDatabase();
		try
		{
			int id = R.raw.devicedatabase;
			Resources resources = context.getResources();
			InputStream is = resources.openRawResource( id );
			byte[] buffer = new byte[ is.available()];
            is.read( buffer ); 
            is.close();
            String jsonDataBase = new String( buffer );
            
            Gson gson = new Gson();
            // Gson fills the public lists from the JSON keys of the same names; a missing key
            // leaves the list from field initialisation.
            db = gson.fromJson(jsonDataBase, DeviceDatabase.class);
		}
		catch( IOException e )
		{
			db = null;
		}
		
		return db;
	}
	
	/*
	 * Returns the properties that should be used for the current device. These
	 * properties will be retrieved from the device database unless the user
	 * has local custom device properties, in which case the defaults are
	 * used as they are.
	 */
	public DeviceProperties getDeviceProperties() {

		// The first result is stored in static currentDevice, so the lookups and overlays run once
		// and later calls return that same object.
		synchronized (this) {
			if (deviceList == null)
			{
				throw new DevicePropertiesNotLoadedException();
			}

			if (currentDevice != null)
			{
				return currentDevice;
			}


			/*
			 * get the model name and manufacturer of our android device so we
			 * can find it in our lists
			 */
			String model = Build.MODEL;
			String manufacturer = Build.MANUFACTURER;

			/* find our manufacturer, if we have it */
			DeviceProperties manufacturerProperties = new DeviceProperties();
			for (Manufacturer man : manufacturerList) {
				// Case-insensitive and first match wins; with no match an empty DeviceProperties
				// is overlaid.
				if (man.name.compareToIgnoreCase(manufacturer) == 0) {
					manufacturerProperties = man;
					break;
				}
			}


			/* find our model, if we have it */
			String productName = "";
			DeviceProperties deviceProperties = new DeviceProperties();
			for (Device d : deviceList) {
				if (d.model.equalsIgnoreCase(model)) {
					productName = d.product;
					deviceProperties = d;
					break;
				}
			}

			/* find our product, if we have it... */
			DeviceProperties productProperties = new DeviceProperties();
			// A product is looked up only when a model matched. This loop has no break, so the
			// last matching product wins.
			if (productName.length() > 0) {
				for (Product product : productList) {
					if (product.name.equalsIgnoreCase(productName)) {
						productProperties = product;
					}
				}
			}

			currentDevice = InstavoipManager.getDefaults();


			// With custom properties the defaults are returned and cached unchanged, ignoring
			// every database match.
			boolean haveDeviceProperties = AndroidSoftphone.haveCustomDeviceProperties();
			if (false == haveDeviceProperties) {
				AppLog.i(TAG, "We don't have local device custom properties, using values from device database, if any...");
				/*
				 * overlay the database values onto the defaults: manufacturer
				 * first, then product, then the specific model
				 */
				currentDevice.overlay( manufacturerProperties );
				currentDevice.overlay( productProperties );
				currentDevice.overlay( deviceProperties );
			}
			else
			{
				AppLog.i(TAG, "Found local device custom properties, using those values");
			}




			return currentDevice;
			
		}
	}
}
