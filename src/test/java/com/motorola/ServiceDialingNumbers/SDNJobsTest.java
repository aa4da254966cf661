/*
 * Runs the SDN jobs end to end. setUp points the system root at a temporary folder holding a flex
 * contacts file, then boots the phone providers with two SIM records. Each test then sends
 * SIM-state or locale events through PhoneStart and compares its text dump of the account and
 * group. Robolectric gives each test a fresh application, so setUp rebuilds the providers, serial
 * and records every time.
 */
package com.motorola.ServiceDialingNumbers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.telephony.TelephonyManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import phone.IccStubProvider;
import phone.PhoneStart;

/**
 * The SIM and locale broadcasts to the receiver, with the services it starts run as the platform
 * does and the contacts read back through the stand-in provider.
 */
@RunWith(RobolectricTestRunner.class)
public class SDNJobsTest {
    /**
     * Expected dump after a load: two contacts from the SIM plus Care from the flex file. describe
     * sorts the members, so they show as Care, Fire, Police, not in load order.
     */
    private static final String GROUP = "SDN account: yes, 3 contacts\n"
            + "group \"Service Dialing Numbers\":\n"
            + "  Care, *611\n  Fire, 112\n  Police, 911";

    @Rule
    public TemporaryFolder mRoot = new TemporaryFolder();
    private IccStubProvider mSim;
    private File mFlex;

    /**
     * A SIM with two SDN records and a flex file with one entry under the system root.
     */
    @Before
    public void setUp() throws Exception {
        // Environment.getRootDirectory answers this field, so files read under the system root
        // come from the temporary folder.
        ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_ROOT", mRoot.getRoot());
        mFlex = new File(mRoot.getRoot(),
                "etc/motorola/com.motorola.blur.contacts/SDNFlexContacts.xml");
        mFlex.getParentFile().mkdirs();
        // An empty extra leaves a list holding only the Care map.
        writeFlex("");
        mSim = PhoneStart.boot("8901");
        mSim.load(Arrays.asList(new String[] { "Police", "911" }, new String[] { "Fire", "112" }));
    }

    private void writeFlex(String extra) throws Exception {
        // Each map is one contact with name and number strings; extra is placed inside the list
        // ahead of the Care map.
        Files.write(mFlex.toPath(), ("<list>" + extra + "<map><string name=\"name\">Care</string>"
                + "<string name=\"number\">*611</string></map></list>").getBytes("UTF-8"));
    }

    /** SIM loaded builds the group from the SIM and the flex file. */
    @Test
    public void simLoadedBuildsGroup() throws Exception {
        // The broadcast started exactly one service, and PhoneStart ran it.
        assertEquals(1, PhoneStart.simState("LOADED"));
        assertEquals(GROUP, PhoneStart.describe());
    }

    /** SIM absent deletes the group and clears what was stored, so the same SIM rebuilds. */
    @Test
    public void simAbsentDeletesGroup() throws Exception {
        PhoneStart.simState("LOADED");
        // After ABSENT the account stays but holds 0 raw contacts and no group.
        PhoneStart.simState("ABSENT");
        assertEquals("SDN account: yes, 0 contacts\nno SDN group", PhoneStart.describe());
        // Loading the same serial again rebuilds the full group, so ABSENT also cleared what would
        // otherwise have made this load a no-op.
        PhoneStart.simState("LOADED");
        assertEquals(GROUP, PhoneStart.describe());
    }

    /** A locale change renames the group. */
    @Test
    public void localeChangeRenamesGroup() throws Exception {
        PhoneStart.simState("LOADED");
        assertEquals(1, PhoneStart.changeLocale("es"));
        assertEquals(GROUP.replace("Service Dialing Numbers", "Números de servicio"),
                PhoneStart.describe());
    }

    /** The same SIM and file keep the group; a new serial rebuilds it without duplicates. */
    @Test
    public void rebuildsOnlyOnChange() throws Exception {
        PhoneStart.simState("LOADED");
        // New SIM records under the same serial and flex file change nothing: the next dump still
        // lists Fire and Police, not Taxi.
        mSim.load(Arrays.asList(new String[][] { { "Taxi", "555" } }));
        PhoneStart.simState("LOADED");
        assertEquals(GROUP, PhoneStart.describe());

        // With serial 8902 the next load rebuilds from the current records. Taxi replaces Fire and
        // Police, and the count of 2 shows the old contacts were deleted, not added to.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()
                .getSystemService(TelephonyManager.class)).setSimSerialNumber("8902");
        PhoneStart.simState("LOADED");
        assertEquals("SDN account: yes, 2 contacts\ngroup \"Service Dialing Numbers\":\n"
                + "  Care, *611\n  Taxi, 555", PhoneStart.describe());
    }

    /** The __overwrite_all__ item of the flex file is no entry. */
    @Test
    public void overwriteAllItemIsNoEntry() throws Exception {
        // The marker is a bare string item ahead of the Care map; it must not turn into a member
        // of its own.
        writeFlex("<string>__overwrite_all__</string>");
        PhoneStart.simState("LOADED");
        assertTrue(PhoneStart.describe().contains("\n  Care, *611"));
    }

    /** Other SIM states start nothing. */
    @Test
    public void otherSimStateStartsNothing() throws Exception {
        // READY is neither LOADED nor ABSENT, so no service is started and the count is 0.
        assertEquals(0, PhoneStart.simState("READY"));
    }
}
