/*
 * Tests the start screen: its images in each orientation, the permission request, and the
 * declaration dialog that blocks the album until accepted. It also covers the info and FAQ buttons
 * and what happens when the legal file cannot be found. Every test builds a new MainActivity.
 * Acceptance is checked through LegalHelper and through the accepted_checksum.default file in the
 * app's files directory.
 */
package com.Zenritro.Roscopei2000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ImageView;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.LegalHelper;

public class MainActivityTest extends AppTest {

    @Test
    public void startScreenShowsDeclarationUntilAccepted() {
        // A first start in portrait shows the portrait background, requests permissions that
        // include RECORD_AUDIO, and shows the declaration with its text.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(R.drawable.background_portrait,
                shadowOf(((ImageView) main.findViewById(R.id.bg_view)).getDrawable()).getCreatedFromResId());
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.RECORD_AUDIO));
        assertTrue(dialog().isShowing());
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("keeps photos, videos and audio notes"));

        // Declining must leave no acceptance file, so the next start shows the declaration again.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(new File(app.getFilesDir(), "accepted_checksum.default").exists());

        Robolectric.buildActivity(MainActivity.class).setup();
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(LegalHelper.Companion.legalAccepted(app));
        // Resetting the latest alert dialog lets the null check below prove that a start after
        // acceptance shows no dialog at all.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(dialog());
    }

    @Test
    public void landscapeStartPicksLandscapeImages() {
        // The +land qualifier switches resources to landscape before the activity is built, so the
        // header must come from the landscape drawable.
        RuntimeEnvironment.setQualifiers("+land");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(R.drawable.header_top_landscape,
                shadowOf(((ImageView) main.findViewById(R.id.header_top)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void albumOpensOnlyAfterAccept() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The declaration shown at start is declined. Pressing the album button then asks again,
        // and declining starts nothing. Only a positive answer opens the library.
        click(DialogInterface.BUTTON_NEGATIVE);
        shadowOf(main).clearNextStartedActivities();
        press(main, R.string.button_album);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(main).getNextStartedActivity());

        press(main, R.string.button_album);
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(LibraryActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void infoListsDeclarationImprintAndLicenses() {
        acceptLegals();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        press(main, R.string.button_info);
        // The info dialog offers three items. Item 1 is clicked, and idle runs the queued work so
        // that its follow-up dialog is showing.
        assertEquals(3, shadowOf(dialog()).getItems().length);
        shadowOf(dialog()).clickOnItem(1);
        idle();
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("Virax"));
    }

    @Test
    public void faqIsHandedToPdfViewer() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The FAQ button copies the PDF into files/shared with some content. It then hands a
        // content URI from the app's file provider to a PDF viewer.
        press(main, R.string.button_faq);
        assertTrue(new File(app.getFilesDir(), "shared/faq.pdf").length() > 0);
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("content://com.Zenritro.Roscopei2000.fileprovider/files/shared/faq.pdf", view.getData().toString());
    }

    @Test
    public void faqWithoutViewerShowsToast() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With activity checking on, Robolectric throws when no activity resolves an intent. The
        // screen must turn that failure into a toast.
        shadowOf(main.getApplication()).checkActivities(true);
        press(main, R.string.button_faq);
        assertEquals("No Application Available to View PDF", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void missingLegalFileLeavesNothingBehind() {
        // The legal text is looked up under a path that does not exist. Neither the HTML copy nor
        // its _temp file may remain, and the declaration dialog must still show its text.
        setLegalPath("missing/");
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(new File(app.getFilesDir(), "dsgvo_en.html").exists());
        assertFalse(new File(app.getFilesDir(), "dsgvo_en.html_temp").exists());
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("uniquement sur cet appareil"));
    }
}
