package com.Zenritro.Roscopei2000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ImageView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.LegalHelper;

public class MainActivityTest extends AppTest {

    @Test
    public void startScreenShowsDeclarationUntilAccepted() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(R.drawable.background_portrait,
                shadowOf(((ImageView) main.findViewById(R.id.bg_view)).getDrawable()).getCreatedFromResId());
        assertTrue(dialog().isShowing());
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("keeps photos, videos and audio notes"));

        click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(new File(app.getFilesDir(), "accepted_checksum.default").exists());

        Robolectric.buildActivity(MainActivity.class).setup();
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(LegalHelper.Companion.legalAccepted(app));
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(dialog());
    }
}
