/*
 * Launches ReversiMaster under Robolectric and steps through its two agreement dialogs. start
 * builds and resumes the activity, dialog checks that the newest alert is showing with the
 * expected title, and confirm presses its positive button. The tests show that each accepted
 * agreement leaves a marker file, that back on either dialog finishes the activity without
 * registering, and that existing marker files skip both dialogs.
 */
package com.evvolia.reversiKingEng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts the app as its launcher would; the first test is the README's start command. */
@RunWith(RobolectricTestRunner.class)
public class ReversiMasterTest {

    private static ReversiMaster start() {
        // setup() runs create, start and resume, so the first dialog is already open when this
        // returns.
        return Robolectric.buildActivity(ReversiMaster.class).setup().get();
    }

    private static AlertDialog dialog(int title) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(title), shadowOf(dialog).getTitle());
        return dialog;
    }

    private static void confirm(int title) {
        dialog(title).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs whatever the click posted to the main thread, such as opening the next dialog,
        // before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void agreeingToBothAgreementsRegistersThisDevice() throws Exception {
        ReversiMaster activity = start();
        confirm(R.string.agree_title);
        // The file written on acceptance is what later starts check, as the last test shows.
        assertTrue(activity.getFileStreamPath("agreed_use.dat").isFile());
        confirm(R.string.agreeperon_title);
        assertTrue(activity.getFileStreamPath("agreed_person.dat").isFile());

        // The REGISTRATION intent that GCMRegistrar.register started for this activity.
        Intent registration = shadowOf(activity).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTRATION", registration.getAction());
        assertEquals(GCMIntentService.class.getName(), registration.getComponent().getClassName());
        // The id is random on every run, so only its presence is checked.
        assertNotNull(registration.getStringExtra("registration_id"));
        assertFalse(activity.isFinishing());

        // as the push service would: the app posts the registration to the server at gcm.server
        GCMIntentServiceTest.handle(registration);
    }

    @Test
    public void backOnEitherAgreementEndsTheStartWithoutRegistering() {
        ReversiMaster activity = start();
        AlertDialog use = dialog(R.string.agree_title);
        // MENU and SEARCH are reported as handled, yet the dialog stays open; only BACK closes it.
        assertTrue(use.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        assertTrue(use.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH)));
        assertTrue(use.isShowing());
        assertTrue(use.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(use.isShowing());
        assertTrue(activity.isFinishing());
        assertFalse(activity.getFileStreamPath("agreed_use.dat").isFile());

        // agreed_use.dat was not written above, so a second start shows the first dialog again.
        activity = start();
        confirm(R.string.agree_title);
        AlertDialog person = dialog(R.string.agreeperon_title);
        assertTrue(person.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(activity.isFinishing());
        assertFalse(activity.getFileStreamPath("agreed_person.dat").isFile());
        // Null means no service was started, so declining the second agreement leaves the device
        // unregistered.
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void laterStartSkipsTheAgreementsAndRegistersAtOnce() throws Exception {
        // Empty files are enough: only their presence decides whether the dialogs are skipped.
        RuntimeEnvironment.getApplication().openFileOutput("agreed_use.dat", 0).close();
        RuntimeEnvironment.getApplication().openFileOutput("agreed_person.dat", 0).close();
        ReversiMaster activity = start();
        // Null because no alert dialog has been shown at all in this test.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNotNull(shadowOf(activity).getNextStartedService());
    }
}
