package com.motorola.ServiceDialingNumbers;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.telephony.TelephonyManager;

import com.android.internal.util.XmlUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

/**
 * This class is responsible to read SDN contacts from SIM and the flex XML
 * file and group them into one SDN group.
 * <p>
 * The group will contain all SDN contacts on the SIM as well as those
 * that are in the SDNFlexContacts.xml file.
 * This will be invoked after service start command using
 * intent from ServiceDialingNumbers broadcast receiver.
 */

public class SDNService extends IntentService {

    /**
     * Holds "msisdn" (the last SIM serial seen) and "hashcode" (the flex file's modification
     * time). Both are cleared when the SIM is absent.
     */
    private static final String SDN_PREF_FILE = "SDN_PREF_FILE";
    /**
     * Value before any SIM has been stored, so a first loaded SIM compares as changed.
     */
    private static final String PREF_DEFAULT = "NOSIM";
    private static final String MOTOROLA_BLUR_THEME_CONTACTS_SDNFLEXCONTACTS =
            "etc/motorola/com.motorola.blur.contacts/SDNFlexContacts.xml";
    private static final String ACCOUNT_NAME = "ServiceDialingNumbers";
    private static final String ACCOUNT_TYPE = "com.motorola.ServiceDialingNumbers";

    /**
     * Each entry is a map with "name" and "number" keys. readFile and the SIM query fill it, and
     * addSdnContactsToContactDb turns it into contacts.
     */
    private ArrayList<HashMap<String, String>> mSdnList = new ArrayList<HashMap<String, String>>();
    /**
     * Set by createSdnContactsGroup; stays null if the group insert throws.
     */
    private Long mGroupId = null;

    public SDNService() {
        super("SDNService");
    }

    /**
     * IntentService handles one intent at a time on its worker thread, so the database steps below
     * never overlap between intents.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // The receiver sets this extra for SIM broadcasts only. Locale-change intents carry no
        // SIM_STATE, so they only rename the group.
        String simState = intent.getStringExtra("SIM_STATE");
        Context context = getApplicationContext();
        SharedPreferences sharedPref = context.getSharedPreferences(
                SDN_PREF_FILE, Context.MODE_PRIVATE);
        String prefMsisdnValue = sharedPref.getString("msisdn", PREF_DEFAULT);

        // To update the SDN group name with new localization language when
        // user changes any language.
        if (intent.getAction() != null
                && intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED)) {
            // getSdnGroupID returns null when no group exists, and updateSDNGroupName then does
            // nothing.
            updateSDNGroupName(context, getSdnGroupID(context),
                    getString(R.string.group_name));
        }

        if (simState != null) {
            if (simState.equals("LOADED")) {
                TelephonyManager tm = (TelephonyManager)
                        context.getSystemService(Context.TELEPHONY_SERVICE);
                // The SIM serial is what gets stored under the "msisdn" key. A null serial never
                // equals the stored value, so it counts as changed.
                String simMsisdnValue = tm.getSimSerialNumber();

                // check SDN file modification time
                File sdnFile = new File(Environment.getRootDirectory(),
                        MOTOROLA_BLUR_THEME_CONTACTS_SDNFLEXCONTACTS);
                // Modification time is used as the file's change marker. A missing file yields 0,
                // the same as the stored default, so a missing file alone triggers no rebuild.
                long hashcode = sdnFile.lastModified();
                long pref_hashcode = sharedPref.getLong("hashcode", 0);

                // Rebuild only when the SIM serial or the flex file changed since the last stored
                // run. Otherwise the existing group is kept.
                if (!prefMsisdnValue.equalsIgnoreCase(simMsisdnValue) || hashcode != pref_hashcode) {
                    if (hashcode != pref_hashcode) {
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putLong("hashcode", hashcode);
                        editor.commit();
                    }
                    // The serial is saved before the rebuild. A rebuild that fails inside the
                    // catch blocks is not retried until the serial or file changes again.
                    SharedPreferences.Editor pe = sharedPref.edit();
                    pe.putString("msisdn", simMsisdnValue);
                    pe.commit();

                    // The account must exist before rows tagged with its name and type are
                    // inserted.
                    if (!checkSDNAccountExist(context)) {
                        createSDNAccount(context);
                    }
                    // Order matters. The old group and its contacts go first so reruns don't
                    // duplicate them. Reading comes next, then group creation (which sets
                    // mGroupId), and member inserts come last because they need mGroupId.
                    if (isGroupNameExists(context,
                            getString(R.string.group_name))) {
                        // Get Group Id
                        Long groupId = getSdnGroupID(context);
                        sdnGroupDelete(context, groupId);
                        readSdnContactsFromSimAndFlex(context);
                        createSdnContactsGroup(context);
                        addSdnContactsToContactDb(context);
                    } else {
                        readSdnContactsFromSimAndFlex(context);
                        createSdnContactsGroup(context);
                        addSdnContactsToContactDb(context);
                    }
                }
            }
            // Clearing both stored values makes the next LOADED rebuild, even for the same SIM.
            if (simState.equals("ABSENT")) {
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.clear();
                editor.commit();
                if (isGroupNameExists(context,
                        getString(R.string.group_name))) {
                    // Get Group Id
                    Long groupId = getSdnGroupID(context);
                    sdnGroupDelete(context, groupId);
                }
            }
        }
    }

    /**
     * Create new account type "ServiceDialingNumbers"
     *
     * @param ctx
     */
    private void createSDNAccount(Context ctx) {
        final AccountManager am = AccountManager.get(ctx);
        Account account = new Account(ACCOUNT_NAME, ACCOUNT_TYPE);
        am.addAccountExplicitly(account, null, null);
        // Marks the account not syncable for contacts and turns off automatic sync for it.
        ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 0);
        ContentResolver.setSyncAutomatically(account,
                ContactsContract.AUTHORITY, false);
    }

    /**
     * Check and confirms that SDN account already exists.
     *
     * @param ctx
     * @return True if account exists otherwise returns False.
     */
    private boolean checkSDNAccountExist(Context ctx) {
        final AccountManager am = AccountManager.get(ctx);

        boolean exists = false;
        // Only the type is matched, so an account of this type with any name counts.
        for (Account account : am.getAccounts()) {
            if (ACCOUNT_TYPE.equals(account.type)) {
                exists = true;
                break;
            }
        }
        return exists;
    }

    /**
     * Get the SDN contacts group name ID.
     *
     * @param context
     * @return Return the group name ID
     */
    private Long getSdnGroupID(Context context) {
        Long groupId = null;
        // The account filter is passed as query parameters. The first group's ID is returned, or
        // null when there is no row or no cursor.
        Uri sdnUri = Groups.CONTENT_URI.buildUpon()
                .appendQueryParameter(Groups.ACCOUNT_NAME, ACCOUNT_NAME)
                .appendQueryParameter(Groups.ACCOUNT_TYPE, ACCOUNT_TYPE)
                .build();
        Cursor c = context.getContentResolver().query(sdnUri,
                new String[] { Groups._ID }, null, null, null);
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            groupId = c.getLong(c.getColumnIndex(Groups._ID));
        }
        if (c != null)
            c.close();
        return groupId;
    }

    /**
     * Delete/remove already available SDN contact group from contacts db.
     *
     * @param context
     * @param groupId
     */
    private boolean sdnGroupDelete(Context context, long groupId) {
        long[] groupRawContactId = null;
        // Order must match the placeholders: type, name, then group ID. The group delete reuses
        // the same array, where the third value is matched against Groups._ID.
        String[] deleteArgs = { ACCOUNT_TYPE, ACCOUNT_NAME,
                Long.toString(groupId) };
        Cursor curDataMemberships = null;

        try {
            // Raw contact IDs are collected before the batch deletes the membership rows, which
            // are the only link from the group to them.
            curDataMemberships = context.getContentResolver().query(
                    Data.CONTENT_URI,
                    new String[] { RawContacts.Data.RAW_CONTACT_ID },
                    RawContacts.ACCOUNT_TYPE + "=? AND " + RawContacts.ACCOUNT_NAME + "=? AND "
                            + GroupMembership.GROUP_ROW_ID + "=?",
                    deleteArgs, null);

            if (curDataMemberships != null && curDataMemberships.getCount() > 0) {
                groupRawContactId = new long[curDataMemberships.getCount()];
                int index = 0;
                while (curDataMemberships.moveToNext()) {
                    groupRawContactId[index++] = curDataMemberships.getLong(0);
                }
            }
        } finally {
            if (curDataMemberships != null) {
                curDataMemberships.close();
            }
        }

        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        // 1.Remove the contacts belong to a group
        ops.add(ContentProviderOperation.newDelete(Data.CONTENT_URI)
                .withSelection(RawContacts.ACCOUNT_TYPE + "=? AND "
                        + RawContacts.ACCOUNT_NAME + "=? AND "
                        + GroupMembership.GROUP_ROW_ID + "=?", deleteArgs)
                .build());

        // 2.Remove the Raw contact belong to a group
        if (groupRawContactId != null) {
            // One delete per raw contact; e.g. 5 members give 1 + 5 + 1 = 7 operations in the
            // batch.
            for (int i = 0; i < groupRawContactId.length; i++) {
                ops.add(ContentProviderOperation
                        .newDelete(RawContacts.CONTENT_URI)
                        .withSelection(
                                RawContacts._ID + "=?",
                                new String[] { String
                                        .valueOf(groupRawContactId[i]) })
                        .build());
            }
        }

        // 3.Remove a group
        ops.add(ContentProviderOperation
                .newDelete(
                        Groups.CONTENT_URI
                                .buildUpon()
                                .appendQueryParameter(
                                        ContactsContract.CALLER_IS_SYNCADAPTER,
                                        "true").build())
                .withSelection(
                        Groups.ACCOUNT_TYPE + "=? AND " + Groups.ACCOUNT_NAME
                                + "=? AND " + Groups._ID + "=?", deleteArgs)
                .build());

        // All three steps run in one batch. Any failure returns false, and callers ignore the
        // result.
        try {
            context.getContentResolver().applyBatch(
                    ContactsContract.AUTHORITY, ops);
            return true;
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Add SDN contacts into contacts group and SDN contacts db.
     *
     * @param context
     */
    private void addSdnContactsToContactDb(Context context) {
        ArrayList<ContentProviderOperation> operation =
                new ArrayList<ContentProviderOperation>();

        // Four operations per entry; e.g. 10 entries give 40 operations applied as one batch.
        for (int j = 0; j < mSdnList.size(); j++) {
            addContactGroup(operation, mSdnList.get(j).get("name"),
                    mSdnList.get(j).get("number"));
        }
        executeDB(context, operation);
    }

    /**
     * Apply the ArrayList of ContentProviderOperation to contacts Database.
     *
     * @param context
     * @param ops
     */
    private void executeDB(Context context, ArrayList<ContentProviderOperation> ops) {
        // An empty batch is skipped. The list is cleared after applying, even if the apply threw.
        if (ops.size() != 0) {
            try {
                context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            }
            ops.clear();
        }
    }

    /**
     * Add contact into the content provider operation to update the same into
     * contacts Database.
     *
     * @param ops
     * @param contactName
     * @param phoneNumber
     */
    private void addContactGroup(ArrayList<ContentProviderOperation> ops,
            String contactName, String phoneNumber) {

        // Position of the raw contact insert in the batch. The three data rows back-reference it
        // to get the ID assigned at apply time; e.g. the third entry's raw contact sits at index
        // 8.
        int rawContactInsertIndex = ops.size();
        ops.add(ContentProviderOperation
                .newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, ACCOUNT_TYPE)
                .withValue(RawContacts.ACCOUNT_NAME, ACCOUNT_NAME)
                // Keep the new contact out of automatic aggregation.
                .withValue(RawContacts.AGGREGATION_MODE,
                        RawContacts.AGGREGATION_MODE_DISABLED)
                // When creating a new Raw Contact, set this "read-only"
                // attribute to 1
                .withValue(RawContacts.RAW_CONTACT_IS_READ_ONLY, 1)
                .build());

        ops.add(ContentProviderOperation
                .newInsert(Data.CONTENT_URI)
                .withValueBackReference(StructuredName.RAW_CONTACT_ID,
                        rawContactInsertIndex)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, contactName).build());

        ops.add(ContentProviderOperation
                .newInsert(Data.CONTENT_URI)
                .withValueBackReference(Phone.RAW_CONTACT_ID,
                        rawContactInsertIndex)
                .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                .withValue(Phone.NUMBER, phoneNumber).build());

        ops.add(ContentProviderOperation
                .newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID,
                        rawContactInsertIndex)
                .withValue(GroupMembership.GROUP_ROW_ID, mGroupId)
                .withValue(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE)
                .build());

    }

    /**
     * Check if SDN group already exists.
     *
     * @param context application context
     * @param groupName Group name to check if exists
     * @return true if exists false otherwise
     */
    private boolean isGroupNameExists(Context context, String groupName) {
        String[] GROUPS_PROJ = new String[] {
                Groups._ID,
                Groups.TITLE
        };
        // The account type and name are inlined constants; only the title is bound. deleted=0
        // skips groups that are flagged deleted but not yet removed.
        String AUTH_TEXT_QUERY = "deleted=0 AND "
                + Groups.ACCOUNT_TYPE + "='" + ACCOUNT_TYPE + "' AND "
                + Groups.ACCOUNT_NAME + "='" + ACCOUNT_NAME
                + "' AND " + Groups.TITLE + "=?";
        String[] selectionArgs = new String[] { groupName };

        Cursor curGroups = context.getContentResolver().query(
                Groups.CONTENT_URI,
                GROUPS_PROJ,
                AUTH_TEXT_QUERY,
                selectionArgs,
                null);

        if (curGroups != null) {
            if (curGroups.getCount() > 0) {
                curGroups.close();
                return true;
            } else {
                curGroups.close();
                return false;
            }
        }
        return false;
    }

    /**
     * Method to create new group for SDN contacts
     *
     * @param context
     */
    private void createSdnContactsGroup(Context context) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ContentProviderResult[] results;
        // Create group for SDN contacts.
        int idxRefGroupInsert = ops.size();
        ops.add(ContentProviderOperation
                .newInsert(Groups.CONTENT_URI)
                .withValue(Groups.TITLE, getString(R.string.group_name))
                .withValue(Groups.ACCOUNT_TYPE, ACCOUNT_TYPE)
                .withValue(Groups.ACCOUNT_NAME, ACCOUNT_NAME)
                // set read only attribute
                .withValue(Groups.GROUP_IS_READ_ONLY, 1)
                // make group visible
                .withValue(Groups.GROUP_VISIBLE, 1).build());
        try {
            results = context.getContentResolver().applyBatch(
                    ContactsContract.AUTHORITY, ops);
            mGroupId = ContentUris.parseId(results[idxRefGroupInsert].uri);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Read SDN Contacts from Sim and predefined contacts from flex XML file
     * present in customer directory.
     *
     * @param context
     */
    private void readSdnContactsFromSimAndFlex(Context context) {
        String str_number = null;
        String str_name = null;
        // Provider URI for the SIM's service dialing numbers.
        Uri URI_SDN = Uri.parse("content://icc/sdn");
        Cursor sdnCur = null;
        HashMap<String, String> map = null;

        // Adding Service provider number which is pre-defined in customer xml
        // file
        // if it shall be added to SDN group
        // The list starts empty, so a rebuild in the same service life doesn't append the SIM
        // entries again; an overwrite-all file skips the SIM.
        mSdnList.clear();
        if (readFile()) {
            return;
        }

        // Adding Service provider number & Other SDN numbers from SIM
        String[] simSdn = { "name", "number" };
        int sdn_number_colIndex = 0;
        int sdn_name_colIndex = 0;
        sdnCur = context.getContentResolver().query(URI_SDN, simSdn,
                null, null, null);

        if (sdnCur != null && sdnCur.getCount() > 0) {
            while (sdnCur.moveToNext()) {
                // getColumnIndexOrThrow throws if the provider lacks either column.
                sdn_number_colIndex = sdnCur
                        .getColumnIndexOrThrow("number");
                sdn_name_colIndex = sdnCur
                        .getColumnIndexOrThrow("name");
                str_name = sdnCur.getString(sdn_name_colIndex);
                str_number = sdnCur.getString(sdn_number_colIndex);
                // Add the found contact items to the list
                map = new HashMap<String, String>();
                map.put("name", str_name);
                map.put("number", str_number);
                mSdnList.add(map);
            }
        }
        if (sdnCur != null) {
            sdnCur.close();
        }
    }

    /**
     * Read File from customer xml to setup SDN contact details like name and
     * number
     *
     * @return true if the file holds the "__overwrite_all__" entry
     */
    private boolean readFile() {
        InputStream in = null;

        File sdnFile = new File(Environment.getRootDirectory(),
                MOTOROLA_BLUR_THEME_CONTACTS_SDNFLEXCONTACTS);
        try {
            // A missing file leaves mSdnList unchanged, and no stream is opened.
            if (sdnFile.exists()) {
                in = new FileInputStream(sdnFile);
            }
            // Read the xml file to fetch the contact details
            if (in != null) {
                ArrayList<HashMap<String, String>> sdnFlexContacts = XmlUtils.readListXml(in);
                if (sdnFlexContacts != null) {
                    // The parsed list replaces mSdnList instead of being appended to it. A null
                    // result keeps the old list.
                    mSdnList = sdnFlexContacts;
                }
            }
            // If the XML has an entry with "__overwrite_all__" entry, it means that the contents
            // specified in the xml should replace all other contacts.
            if (mSdnList.contains("__overwrite_all__")) {
                mSdnList.remove("__overwrite_all__");
                return true;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Update the SDN group name into current localization string when user
     * changes phone language.
     *
     * @param context
     *            The application context.
     * @param sdnGroupId
     *            SDN group id.
     * @param groupName
     *            SDN group name to update.
     */
    private void updateSDNGroupName(Context context, Long sdnGroupId, String groupName) {
        if (sdnGroupId != null) {
            ContentValues v = new ContentValues();
            v.put(Groups.TITLE, groupName);
            // sdnGroupId is a Long, so it is concatenated straight into the clause with no
            // selection args.
            String clause = Groups._ID + " = " + sdnGroupId;
            context.getContentResolver().update(
                    ContactsContract.Groups.CONTENT_URI, v, clause, null);
            v.clear();
        }
    }
}
