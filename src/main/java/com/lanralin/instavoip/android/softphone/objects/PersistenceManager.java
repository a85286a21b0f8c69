package com.lanralin.instavoip.android.softphone.objects;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.lanralin.instavoip.android.softphone.exception.KeyNotFoundException;
import com.lanralin.instavoip.android.softphone.utils.AppLog;

import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Pattern;

public class PersistenceManager {

    private static String TAG = "PersistenceManager";

    public static final String KeyName = "name";
    public static final String KeyData = "data";
    public static final String KeySeparator = ".";

    /**
     * multiple set with null multiPrefix keys means the class allows several instances but no name
     * was given, so only the general prefix is usable.
     */
    public static class Prefix {
        public String generalPrefix;
        public String multiPrefixName;
        public String multiPrefixData;
        public boolean multiple;
    }

    /**
     * Deletes the object persisted at the @Persistable location or name
     *
     * @param model   The class @Persistable
     * @param context The event context
     * @throws ClassNotFoundException
     */
    public static <T> void deleteObject(Class<T> model, Context context) throws ClassNotFoundException {
        deleteObject(model, context, null);
    }

    /**
     * Deletes the persisted object that matches the name
     *
     * @param model The Class of the object
     * @param context The activity context
     * @param name The name to delete
     * @throws ClassNotFoundException
     */
    public static <T> void deleteObject(Class<T> model, Context context, String name) throws ClassNotFoundException {
        // A name that matches a stored one, ignoring case, resolves to that index; otherwise the
        // next free index is used.
        Prefix prefix = getPrefixKey(model, context, name);
        removeKey(context, prefix);
    }

    /**
     * Saves the object @param model to the index indicated in the @Persistable
     * annotation. Persists this using a default index value.
     *
     * @param clazz   The Class of the Persistable
     * @param model   The instance of the @Persistable
     * @param context The activity context
     * @throws ClassNotFoundException
     */
    public static <T> void saveObject(Class<T> clazz, Object model, Context context) throws ClassNotFoundException {
        saveObject(clazz, model, context, null);
    }

    /**
     * Persists an indexed object with the name and the index number.
     *
     * @param clazz   The Class of the Persistable
     * @param model   The instance of the @Persistable to save
     * @param context The activity context
     * @param name    The name tag for this instance
     * @throws ClassNotFoundException
     */
    public static <T> void saveObject(Class<T> clazz, Object model, Context context, String name) throws ClassNotFoundException {
        // Saving under an existing name overwrites its slot. A new name gets a new index.
        Prefix prefix = getPrefixKey(clazz, context, name);

        Gson gson = new Gson();
        String json = gson.toJson(model);

        saveValue(context, prefix, name, json);
    }

    /**
     * Loads all Persistable objects of class T from shared preferences
     *
     * @param model   The @Persistable class
     * @param context The activity context
     * @param <T>     Generic Object
     * @return The stored objects, or null if the class does not allow multiple instances
     * @throws ClassNotFoundException
     * @throws KeyNotFoundException
     */
    public static <T> ArrayList<T> loadAllObjects(Class<T> model, Context context) throws ClassNotFoundException, KeyNotFoundException {

        ArrayList<T> list = new ArrayList<>();

        Prefix prefix = getPrefixKey(model, context, null);

        // Classes that do not allow multiple instances get null, not an empty list.
        if (!prefix.multiple) {
            return null;
        }

        Map<String, ?> all = PreferenceManager.getDefaultSharedPreferences(context).getAll();
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            // Any key that begins with the prefix and ends in "data" is collected, for example
            // "acct.2.data".
            if (entry.getKey().startsWith(prefix.generalPrefix) && entry.getKey().endsWith(KeyData)) {
                // Assumes every matching value was stored as a String.
                String json = (String) entry.getValue();
                T obj = new Gson().fromJson(json, model);
                list.add(obj);
            }
        }

        return list;
    }

    /**
     * Loads the object instance stored in persistence at the @Persistable location
     * or name passed into the method signature
     *
     * @param model   The generic object
     * @param context The event context
     * @param <T>     Generics
     * @return The Object in shared preferences at the determined key
     * @throws ClassNotFoundException Thrown if class is not @Persistable
     * @throws KeyNotFoundException Thrown if nothing is stored at the key
     */
    public static <T> T loadObject(Class<T> model, Context context) throws ClassNotFoundException, KeyNotFoundException {
        return loadObject(model, context, null);
    }

    public static <T> T loadObject(Class<T> model, Context context, String name) throws ClassNotFoundException, KeyNotFoundException {

        // Get the stored JSON from disk in Shared Preferences
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        //
        // Based on the name, override the default prefix
        //
        Prefix prefix = getPrefixKey(model, context, name);

        // A missing key and an empty stored string both read as "".
        String json
                = prefix.multiPrefixData != null
                ? pref.getString(prefix.multiPrefixData, "")
                : pref.getString(prefix.generalPrefix, "");
        if (json.length() == 0) {
            String key = prefix.multiPrefixData != null ? prefix.multiPrefixData : prefix.generalPrefix;
            throw new KeyNotFoundException(key);
        }

        //
        // Deserialize into object
        //
        Gson gson = new Gson();
        T obj = gson.fromJson(json, model);

        return obj;
    }

    /**
     * Builds the preference key prefix for the given @Persistable class.
     *
     * @param model
     * @param context
     * @param name
     * @param <T>
     * @return
     */
    private static <T> Prefix getPrefixKey(Class<T> model, Context context, String name) throws ClassNotFoundException {
        Prefix prefix = new Prefix();

        //
        // Only load classes that are @Persistable
        try {
            // A class that cannot be loaded or is not @Persistable gets the message below. Other
            // failures propagate as they are.
            Persistable persistable = PersistenceManager.class.getClassLoader().loadClass(model.getName()).getAnnotation(Persistable.class);
            if (persistable == null) {
                throw new ClassNotFoundException();
            }
            prefix.generalPrefix = persistable.prefixString();

            if (persistable.allowMultiple()) {
                if (name != null && name.length() > 0) {
                    prefix.multiple = true;
                    // Named instances sit under the annotation's name too, where loadAllObjects
                    // looks for them.
                    prefix.generalPrefix += persistable.name().equals("") ? "" : KeySeparator + persistable.name();

                    // For example, with prefix "acct" and name "Home", where "acct.3.name" holds
                    // "home", this gives keys "acct.3.name" and "acct.3.data".
                    int num = findNextIndexForKey(prefix.generalPrefix, context, name);
                    String preStr = prefix.generalPrefix + KeySeparator + num;
                    prefix.multiPrefixName = preStr + KeySeparator + KeyName;
                    prefix.multiPrefixData = preStr + KeySeparator + KeyData;

                } else {
                    String indexName = persistable.name();
                    // An empty annotation name adds nothing. Otherwise it is appended after a
                    // separator.
                    indexName = indexName.equals("") ? "" : KeySeparator + indexName;
                    prefix.generalPrefix = prefix.generalPrefix + indexName;
                    prefix.multiple = true;
                    prefix.multiPrefixName = null;
                    prefix.multiPrefixData = null;
                }
            } else {

                String indexName = persistable.name();
                indexName = indexName.equals("") ? "" : KeySeparator + indexName;
                prefix.generalPrefix = prefix.generalPrefix + indexName;
                prefix.multiple = false;
                prefix.multiPrefixName = null;
                prefix.multiPrefixData = null;
            }
            return prefix;
        } catch (ClassNotFoundException e) {
            throw new ClassNotFoundException(model.toString() + " must annotate Persistable and implement PersistableObject");
        }
    }

    /**
     * Removes a key from shared preferences and commits transaction.
     *
     * @param context
     * @param prefix
     */
    private static void removeKey(Context context, Prefix prefix) {

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();

        // Both keys of a named instance are removed together, so no name is left without its data.
        if (prefix.multiPrefixData != null) {
            editor.remove(prefix.multiPrefixName);
            editor.remove(prefix.multiPrefixData);
        } else {
            editor.remove(prefix.generalPrefix);
        }
        // commit writes synchronously, so the removal is on disk before this returns.
        editor.commit();
    }

    /**
     * Persists the data at the prefix key and commits the edited shared preferences
     *
     * @param context
     * @param prefix
     * @param name
     * @param data
     */
    private static void saveValue(Context context, Prefix prefix, String name, String data) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();

        if (prefix.multiPrefixData != null) {
            editor.putString(prefix.multiPrefixName, name);
            editor.putString(prefix.multiPrefixData, data);
        } else {
            editor.putString(prefix.generalPrefix, data);
        }
        // commit writes synchronously, so a following load sees the new value.
        editor.commit();
    }

    /**
     * Scans keys of the form key.N.name. It returns the index of the first entry
     * whose stored name equals name, ignoring case, or else the highest index plus 1. With no
     * entries it returns 1.
     */
    private static int findNextIndexForKey(String key, Context context, String name) {

        Map<String, ?> all = PreferenceManager.getDefaultSharedPreferences(context).getAll();
        int num = 0;
        int max = 0;
        boolean foundName = false;

        for (String itemName : all.keySet()) {

            if (itemName == null || !itemName.matches(Pattern.quote(key + KeySeparator) + "\\d+" + Pattern.quote(KeySeparator + KeyName))) {
                continue;
            }

            // Assumes name entries hold Strings. A null value is skipped.
            String fetchedName = (String) all.get(itemName);
            if (fetchedName == null) {
                continue;
            }

            if (fetchedName.compareToIgnoreCase(name) == 0) {
                foundName = true;
            }

            // The index is the segment between key plus the separator and the last dot. For
            // "acct.12.name" with key "acct", substring(5, 7) gives "12".
            String pattern = itemName.substring(key.length() + 1, itemName.lastIndexOf(KeySeparator));
            AppLog.d(TAG, "Found tag with pattern: " + pattern);

            num = Integer.valueOf(pattern);

            // Stops at the first match, so an existing name keeps its slot.
            if (foundName) {
                return num;
            }
            max = Math.max(num, max);
        }

        // Return the next available index
        return max + 1;
    }
}
