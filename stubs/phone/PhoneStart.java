/*
 * Static helpers share the one Robolectric application. boot must run first so the providers and
 * serial exist; each event helper returns how many services it ran; describe renders the account,
 * its raw-contact count and each group's members as sorted name, number lines.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Application;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.telephony.TelephonyManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: plays the phone's part under Robolectric. It grants the manifest's permissions as
 * an install does, registers the contacts and SIM stand-ins, sets the SIM serial and records,
 * then for each event sends the real broadcast, runs each service the receiver started and
 * prints the SDN account and group. See the README for its command.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneStart {
    private static final String NAME = "ServiceDialingNumbers";
    private static final String TYPE = "com.motorola.ServiceDialingNumbers";

    /**
     * Runs the events of -Devents on the SIM of -Dsim.serial and -Dsim.sdn.
     */
    @Test
    public void run() throws Exception {
        List<String[]> records = new ArrayList<String[]>();
        String sdnFile = System.getProperty("sim.sdn");
        for (String line : sdnFile == null ? new ArrayList<String>()
                : Files.readAllLines(Paths.get(sdnFile))) {
            int comma = line.lastIndexOf(',');
            if (comma > 0) {
                records.add(new String[] { line.substring(0, comma).trim(),
                        line.substring(comma + 1).trim() });
            }
        }
        boot(System.getProperty("sim.serial")).load(records);
        for (String event : System.getProperty("events", "LOADED").split(",")) {
            if (event.startsWith("locale:")) {
                changeLocale(event.substring("locale:".length()));
            } else {
                simState(event);
            }
            System.out.println("after " + event + ":\n" + describe());
        }
    }

    /**
     * Installs the app's permissions and the stand-ins, and sets the SIM serial.
     *
     * @return the SIM records provider, to load
     */
    public static IccStubProvider boot(String serial) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(
                app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        Robolectric.setupContentProvider(ContactsStubProvider.class, ContactsContract.AUTHORITY);
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimSerialNumber(serial);
        return Robolectric.setupContentProvider(IccStubProvider.class, "icc");
    }

    /**
     * Broadcasts a SIM state change.
     *
     * @return the number of services started and run
     */
    public static int simState(String state) throws Exception {
        // Only the ss state extra is set, whereas the platform's SIM state broadcast also carries
        // subscription and slot extras.
        return broadcast(new Intent(Intent.ACTION_SIM_STATE_CHANGED).putExtra("ss", state));
    }

    /**
     * Switches the configuration's locale to a language tag and broadcasts the change.
     */
    public static int changeLocale(String tag) throws Exception {
        RuntimeEnvironment.setQualifiers("+b+" + tag.replace('-', '+'));
        return broadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
    }

    /**
     * Sends a broadcast and runs each service it started, resolved through the manifest.
     */
    private static int broadcast(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        int count = 0;
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; count++) {
            String name = app.getPackageManager().resolveService(started, 0).serviceInfo.name;
            // Each started service runs to completion on this thread (create, one handled intent,
            // destroy) before the count returns. On a device, an IntentService handles its intent
            // on a worker thread after the broadcast has been delivered.
            Robolectric.buildIntentService(Class.forName(name).asSubclass(IntentService.class),
                    started).create().handleIntent().destroy();
        }
        return count;
    }

    /**
     * Reads the SDN account, its contacts and groups back through the framework.
     */
    public static String describe() {
        Application app = RuntimeEnvironment.getApplication();
        ContentResolver resolver = app.getContentResolver();
        StringBuilder out = new StringBuilder("SDN account: "
                + (AccountManager.get(app).getAccountsByType(TYPE).length > 0 ? "yes" : "no"));
        try (Cursor raw = resolver.query(RawContacts.CONTENT_URI, null,
                RawContacts.ACCOUNT_TYPE + "=?", new String[] { TYPE }, null)) {
            out.append(", " + raw.getCount() + " contacts");
        }
        try (Cursor group = resolver.query(Groups.CONTENT_URI.buildUpon()
                .appendQueryParameter(Groups.ACCOUNT_NAME, NAME)
                .appendQueryParameter(Groups.ACCOUNT_TYPE, TYPE).build(),
                new String[] { Groups._ID, Groups.TITLE }, null, null, null)) {
            if (group.getCount() == 0) {
                out.append("\nno SDN group");
            }
            while (group.moveToNext()) {
                out.append("\ngroup \"" + group.getString(1) + "\":");
                for (String member : members(resolver, group.getString(0))) {
                    out.append("\n  " + member);
                }
            }
        }
        return out.toString();
    }

    /**
     * @return "name, number" of each member of a group, sorted
     */
    private static List<String> members(ContentResolver resolver, String groupId) {
        List<String> members = new ArrayList<String>();
        try (Cursor member = resolver.query(Data.CONTENT_URI, new String[] { Data.RAW_CONTACT_ID },
                Data.MIMETYPE + "=? AND " + GroupMembership.GROUP_ROW_ID + "=?",
                new String[] { GroupMembership.CONTENT_ITEM_TYPE, groupId }, null)) {
            while (member.moveToNext()) {
                String name = null;
                String number = null;
                try (Cursor data = resolver.query(Data.CONTENT_URI,
                        new String[] { Data.MIMETYPE, Data.DATA1 }, Data.RAW_CONTACT_ID + "=?",
                        new String[] { member.getString(0) }, null)) {
                    while (data.moveToNext()) {
                        if (StructuredName.CONTENT_ITEM_TYPE.equals(data.getString(0))) {
                            name = data.getString(1);
                        } else if (!GroupMembership.CONTENT_ITEM_TYPE.equals(data.getString(0))) {
                            number = data.getString(1);
                        }
                    }
                }
                members.add(name + ", " + number);
            }
        }
        Collections.sort(members);
        return members;
    }
}
