/*
 * Runs the app's main screen. On creation it picks portrait or landscape background and header
 * images, calls Toni.clearHistory, and refreshes the legal state. If the data protection
 * declaration has not been accepted, it shows that declaration. The click handlers open the live
 * view and the library only through LegalHelper.runIfAccepted. The FAQ handler copies a bundled
 * PDF into internal storage and opens it in an external viewer through a FileProvider URI. The
 * info handler passes open-source notices to LegalHelper.showAll.
 */
package com.Zenritro.Roscopei2000

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.core.content.FileProvider
import com.Zenritro.Roscopei2000.Utils.Toni
import java.io.File
import unnamed.LegalHelper

class MainActivity : BaseActivity() {

    /**
     * Called when the activity is first created. This is where we do all our
     * initialization.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // initialize the GUI
        setContentView(R.layout.activity_main)

        // hide the title bar
        supportActionBar!!.hide()

        // These lookups depend on setContentView having run first, since the views come from the
        // inflated activity_main layout.
        val bv = findViewById<ImageView>(R.id.bg_view)
        val hv_top = findViewById<ImageView>(R.id.header_top)
        val hv_bottom = findViewById<ImageView>(R.id.header_bottom)

        val orientation = resources.configuration.orientation
        // Any orientation other than landscape, including undefined, falls through to the portrait
        // images.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            bv.setImageResource(R.drawable.background_landscape)
            hv_top.setImageResource(R.drawable.header_top_landscape)
            hv_bottom.setImageResource(R.drawable.header_bottom_landscape)
        }
        else {
            bv.setImageResource(R.drawable.background_portrait)
            hv_top.setImageResource(R.drawable.header_top_portrait)
            hv_bottom.setImageResource(R.drawable.header_bottom_portrait)
        }

        // This runs on every creation of the activity, including recreations.
        Toni.clearHistory(this)

        // LEGALS
        LegalHelper.updateLegals(this)
        // check if the user already accepted the dataprotection declaration
        if (!LegalHelper.legalAccepted(this)) {
            // The empty callback means nothing more happens here after the declaration is handled.
            LegalHelper.showDataProtectionDeclaration(this, true) {}
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        // We want the created menu to be visible
        return true
    }

    // when the user clicks on the LiveView button
    fun liveViewClicked(view: View) {
        // The lambda runs only if runIfAccepted invokes it, so the live view cannot open without
        // acceptance.
        LegalHelper.runIfAccepted(this, true) {
            // Launch LiveStream activity
            if ("MiniVisioval" == "Rocam4") {
                this.startActivity(Intent(this, Rocam4LiveViewActivity::class.java))
            } else {
                this.startActivity(Intent(this, LiveViewActivity::class.java))
            }
        }
    }

    fun faqClicked(view: View) {
        // The asset is copied on every click. The existence check below skips everything silently
        // if no file results.
        val f = filesDir.toString() + "/shared/faq.pdf"
        Toni.copyFromAssetToFile(this, "faq.pdf", f)
        val file = File(f)
        if (file.exists()) {
            // The authority comes from a string resource and must match the FileProvider declared
            // for the app. The shared folder must also be covered by that provider's path
            // configuration, or getUriForFile throws.
            val pdfURI = FileProvider.getUriForFile(
                this,
                getString(R.string.url_fileprovider), file)
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(pdfURI, "application/pdf")
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            // The read grant lets the external PDF viewer open this content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

            try {
                startActivityForResult(intent, 5)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(this, "No Application Available to View PDF", Toast.LENGTH_SHORT).show()
            }
        }
    }

    fun albumClicked(view: View) {
        // As with the live view, the library opens only when runIfAccepted runs the lambda.
        LegalHelper.runIfAccepted(this, true) {
            // Launch Library activity
            this.startActivity(Intent(this, LibraryActivity::class.java))
        }
    }

    fun infoClicked(view: View) {
        // HTML-formatted notice text that is handed to LegalHelper.showAll.
        val text =
                "<p>This App contains the following open source software components:</p>" +
                "    <p><b>HoloColorPicker</b> by Lars Werkman<br>\n" +
                "    <a href=https://github.com/LarsWerkman/HoloColorPicker>https://github.com/LarsWerkman/HoloColorPicker</a><br>\n" +
                "    licensed under the <a href=http://www.apache.org/licenses/LICENSE-2.0>the Apache License 2.0</a>.</p>\n" +
                "    </p>\n" +
                "    <p><b>GStreamer 1.14.4  SDK</b><br>\n" +
                "    <a href=https://gstreamer.freedesktop.org/>https://gstreamer.freedesktop.org/</a><br>\n" +
                "    licensed under the <a href=http://www.gnu.org/licenses/old-licenses/lgpl-2.1.html>GNU LGPL license v2.1</a>.</p>\n" +
                "    </p>\n" +
                "    </font>\n"
        LegalHelper.showAll(this, text)
    }
}
