/*
 * Shows legal texts (data protection declaration, imprint, licenses) in dialogs and records
 * whether the user accepted the current declaration. getHtml reads each text from an HTML file in
 * the app's files directory, which updateLegals downloads through leach, and otherwise from a raw
 * resource bundled with the app. The language is the device language, with defaultLocale as the
 * fallback. Acceptance is stored as the exact declaration text plus the app version name, so
 * legalAccepted asks again whenever either of them changes. All state lives in the companion
 * object, and its init block rewrites the defaults before any method reads them.
 */
package unnamed

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.text.Html
import com.Zenritro.Roscopei2000.Utils.DownloadFileFromURL
import com.Virax.MiniVisioval.R
import com.google.gson.Gson
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileReader
import java.io.InputStreamReader
import java.net.URL
import java.util.Locale

class LegalHelper {
    companion object {
        /**
         * Name of the file in filesDir that holds the accepted snapshot as a JSON string.
         */
        private var acceptedFile = "accepted_checksum.default"
        private var defaultLocale = "en"
        var baseUrl = "https://storage.example/apps/brands/"
        var pathDsgvo     = "Zenritro/globaldataprotection/"
        var pathImprint   = "Zenritro/globalimprint/"
        val urlKey        = "?YOUR_SAS_TOKEN"
        var appPath       = ""

        /**
         * Runs once, when the companion is first used, so these assignments replace the field
         * initializers for every later call.
         */
        init {
            appPath = "Virax/MINIVISIOVAL"
            defaultLocale = "fr"
            setViraxSourcesForLegal()
        }

        fun setViraxSourcesForLegal() {
            pathDsgvo = "Virax/globaldataprotection/"
            pathImprint = "Virax/globalimprint/"
        }

        /**
         * Returns an empty string when the file is missing or can't be read or parsed.
         */
        public fun getLastAccepted(context: Context): String {
            return try {
                FileReader(
                    File(
                        context.filesDir, acceptedFile
                    )
                ).use { Gson().fromJson(it, String::class.java) }
            } catch (e: Exception) {
                ""
            }
        }

        /**
         * Failures are rethrown unchecked, so a write error escapes from the accept button's click
         * handler.
         */
        public fun setLastAccepted(context: Context, accepted: String) {
            try {
                val file = File(context.filesDir, acceptedFile)
                file.writeText(Gson().toJson(accepted))
            } catch (e: Exception) {
                throw RuntimeException(e)
            }
        }

        /**
         * Each line gets "\n" appended, so "a\r\nb" becomes "a\nb\n". Closing the BufferedReader
         * also closes the passed reader.
         */
        public fun convertStreamToString(input: InputStreamReader): String {
            val reader = BufferedReader(input)
            val text = StringBuilder()
            var line: String? = reader.readLine()
            while (line != null) {
                text.append(line).append("\n")
                line = reader.readLine()
            }
            reader.close()
            return text.toString()
        }

        /**
         * For prefix "dsgvo_" on a "de" device, this tries files/dsgvo_de.html, then files/dsgvo_
         * + defaultLocale + .html, and only then the raw resources.
         */
        public fun getHtml(context: Context, prefix: String): String {
            var locale = prefix + Locale.getDefault().language
            var file = File(context.filesDir, "$locale.html")
            if (!file.exists()) {
                locale = prefix + defaultLocale
                file = File(context.filesDir, "$locale.html")
            }

            if (file.exists()) {
                return try {
                    convertStreamToString(InputStreamReader(FileInputStream(file), "UTF8"))
                } catch (e: Exception) {
                    "Generic text because of fail"
                }
            } else {
                // This branch is reached only after the first file check failed, so locale already
                // holds prefix + defaultLocale here.
                var localeId = context.resources.getIdentifier(locale, "raw", context.packageName)
                // getIdentifier returns 0 when nothing matches. openRawResource(0) then throws,
                // and the catch returns the fixed fallback text.
                if (localeId == 0) {
                    locale = prefix + defaultLocale
                    localeId = context.resources.getIdentifier(locale, "raw", context.packageName)
                }
                return try {
                    convertStreamToString(InputStreamReader(context.resources.openRawResource(localeId), "UTF8"))
                } catch (e: Exception) {
                    "Generic text because of fail"
                }
            }
        }

        fun getDsgvo(context: Context): String {
            // The %items% placeholder is filled with the items_ HTML. The combined string is what
            // gets shown, stored and compared for acceptance.
            return getHtml(context, "dsgvo_").replace("%appname%", context.getString(R.string.app_name)).replace("%items%", getHtml(context, "items_"))
        }

        fun showDataProtectionDeclaration(context: Context, forceAccept: Boolean = true, whenDone: (Boolean) -> Unit) {
            val alertDialogBuilder = AlertDialog.Builder(context)
            val dataProtectionDeclaration = getDsgvo(context)
            alertDialogBuilder.setMessage(Html.fromHtml("<meta charset=\"UTF-8\">" + dataProtectionDeclaration))
            if (forceAccept) {
                // Only this button persists anything. Decline and the plain OK variant leave the
                // stored snapshot unchanged.
                alertDialogBuilder.setPositiveButton(R.string.accept, DialogInterface.OnClickListener { dialog, which ->
                    dialog.dismiss()
                    // Stores exactly the text the dialog shows plus the version name, which is the
                    // same expression legalAccepted compares against.
                    setLastAccepted(context, dataProtectionDeclaration + getVersionName(context))
                    whenDone(true)
                })
                alertDialogBuilder.setNegativeButton(R.string.decline, DialogInterface.OnClickListener { dialog, which ->
                    dialog.dismiss()
                    whenDone(false)
                })
            } else {
                alertDialogBuilder.setPositiveButton(R.string.ok, DialogInterface.OnClickListener { dialog, which ->
                    dialog.dismiss()
                    whenDone(false)
                })
            }
            val alertDialog = alertDialogBuilder.create()
            // Outside taps no longer close the dialog, but the back key still can, and then no
            // button runs, so whenDone is never called.
            alertDialog.setCanceledOnTouchOutside(false)
            alertDialog.show()
        }

        fun showImprint(context: Context) {
            val imprint = getHtml(context, "imprint_")
            val alertDialogBuilder = AlertDialog.Builder(context)
            alertDialogBuilder.setMessage(Html.fromHtml("<meta charset=\"UTF-8\">" + imprint))
            alertDialogBuilder.setPositiveButton(R.string.ok, DialogInterface.OnClickListener { dialog, _ ->
                dialog.dismiss()
            })
            val alertDialog = alertDialogBuilder.create()
            alertDialog.setCanceledOnTouchOutside(false)
            alertDialog.show()
        }

        fun showLicenses(context: Context, licenses: String) {
            val alertDialogBuilder = AlertDialog.Builder(context)
            alertDialogBuilder.setMessage(Html.fromHtml("<meta charset=\"UTF-8\">" + licenses))
            alertDialogBuilder.setPositiveButton(R.string.ok, DialogInterface.OnClickListener { dialog, _ ->
                dialog.dismiss()
            })
            val alertDialog = alertDialogBuilder.create()
            alertDialog.setCanceledOnTouchOutside(false)
            alertDialog.show()
        }

        public fun legalAccepted(context: Context): Boolean {
            // Re-reads and re-substitutes the texts on every call, so a newly downloaded file
            // makes this false until the user accepts again.
            return getLastAccepted(context) == (getDsgvo(context) + getVersionName(context))
        }

        /**
         * If the user declines, closure never runs. If the snapshot still matches, it runs at once
         * with no dialog.
         */
        public fun runIfAccepted(context: Context, forceAccept: Boolean = true, closure: () -> Unit) {
            if (!legalAccepted(context)) {
                showDataProtectionDeclaration(context) {
                    if (it)
                        closure()
                }
            } else {
                closure()
            }
        }

        fun getVersionName(context: Context): String {
            return try {
                // Any lookup failure yields "n/a", which then becomes part of the stored snapshot.
                context.packageManager.getPackageInfo(context.packageName, 0).versionName
            } catch (e: Exception) {
                "n/a"
            }
        }

        /**
         * Starts downloads of the declaration, imprint and items files in the device language. If
         * that differs from defaultLocale, it also fetches those three files in defaultLocale,
         * which makes six requests instead of three.
         */
        public fun updateLegals(context: Context) {
            // Items come from an app-specific folder under baseUrl, while the declaration and
            // imprint use the shared paths.
            val pathItems = "$baseUrl$appPath/dataprotection/"
            val defLocale = Locale.getDefault().language
            leach(context, baseUrl + pathDsgvo, "dsgvo_$defLocale.html", urlKey)
            leach(context, baseUrl + pathImprint, "imprint_$defLocale.html", urlKey)
            leach(context, pathItems, "items_$defLocale.html", urlKey)

            if (defLocale != defaultLocale) {
                leach(context, baseUrl + pathDsgvo, "dsgvo_$defaultLocale.html", urlKey)
                leach(context, baseUrl + pathImprint, "imprint_$defaultLocale.html", urlKey)
                leach(context, pathItems, "items_$defaultLocale.html", urlKey)
            }
        }

        // Downloads baseUrl + name into the app's files directory under the same name
        private fun leach(context: Context, baseUrl: String, name: String, key: String) {
            // The request URL is baseUrl + name + key, and a sibling file named name + "_temp" is
            // handed over together with the target file.
            DownloadFileFromURL(
                URL(baseUrl + name + key),
                File(context.filesDir, name),
                File(context.filesDir, name + "_temp")
            ).execute()
        }

        fun showAll(context: Context, licenses: String) {
            // The list order fixes the indices that the click handler below tests: 0, 1 and 2.
            val items = mutableListOf(context.getString(R.string.data_protection_declaration), context.getString(R.string.imprint))
            items.add(context.getString(R.string.licenses))
            val alert = AlertDialog.Builder(context)
            alert.setTitle("${context.getString(R.string.app_name)} ${getVersionName(context)}")
            alert.setItems(items.toTypedArray()) { _, which ->
                if (which == 0)
                    // Opened without forceAccept, so it shows only an OK button, stores nothing,
                    // and the callback ignores its result.
                    showDataProtectionDeclaration(context, false) {

                    }

                if (which == 1)
                    showImprint(context)

                if (which == 2) {
                    showLicenses(context, licenses)
                }
            }
            alert.create().show()

        }
    }
}
