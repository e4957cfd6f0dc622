/*
 * Shows the app's exported log in a themed screen and lets the user scroll to its end or email it.
 * onCreate binds the layout, themes the toolbar and loads the log export URI into the web view.
 * The options menu adds two always-visible actions, and onOptionsItemSelected tells them apart by
 * their ids. The companion's sendLogsInfo collects the log and receipts export URIs, builds a
 * subject from the app name and version, and hands them to composeEmail. composeEmail builds an
 * ACTION_SEND_MULTIPLE intent and shows it through a chooser, adding extra per-file grants on
 * devices that report one particular manufacturer.
 */
package com.altero.pugpigbolt.ui

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.databinding.DataBindingUtil
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.R
import com.altero.pugpigbolt.databinding.ActivityLogBinding
import com.altero.pugpigbolt.domain.BoltTheme
import com.altero.pugpigbolt.util.StringUtils
import com.altero.pugpigbolt.util.ThemeUtils

class LogActivity: BaseActivity() {
    private var binding: ActivityLogBinding? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // binding is assigned here before any other use; the later binding!! calls depend on
        // onCreate having run first.
        this.binding = DataBindingUtil.setContentView(this, R.layout.activity_log)

        binding!!.theme = App.getTheme()

        ThemeUtils.themeStatusBar(window, App.getTheme().settings_toolbar_backgroundColour)
        setSupportActionBar(binding!!.toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        supportActionBar?.setTitle(StringUtils.getLocalisableString(R.string.screen_title_logs))
        // The navigation icon is swapped for a copy tinted with the toolbar tint colour, so the up
        // arrow matches the themed toolbar.
        binding!!.toolbar.navigationIcon = BoltTheme.getTintedDrawable(binding!!.toolbar.navigationIcon, App.getTheme().settings_toolbar_tintColour)

        System.currentTimeMillis()

        // Show the exported log file in the web view
        binding!!.logText.loadUrl(App.getLog().exportUri.toString())
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Item ids 0 and 1 are the values onOptionsItemSelected matches on, so changing an id here
        // means changing it there too.
        val scrollItem = menu.add(Menu.NONE, 0, Menu.NONE, "Scroll to bottom")
        scrollItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        scrollItem.setIcon(BoltTheme.getTintedDrawable(android.R.drawable.arrow_down_float, App.getTheme().settings_toolbar_tintColour, false))
        val emailItem = menu.add(Menu.NONE, 1, Menu.NONE, "Email logs")
        emailItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        emailItem.setIcon(BoltTheme.getTintedDrawable(android.R.drawable.ic_menu_send, App.getTheme().settings_toolbar_tintColour, false))
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            // The web view's content height is scaled by the density from App.getDevice() to get a
            // scroll offset in view pixels. For example, a content height of 2000 at density 2.0
            // scrolls to y = 4000.
            0 -> binding!!.logText.let { it.scrollTo(0, (App.getDevice().density() * it.getContentHeight()).toInt()) }
            // Passing true asks composeEmail to aim the share at mail apps through a mailto
            // selector when a support address exists.
            1 -> sendLogsInfo(this, true)
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        /**
         * Does nothing unless Build.MANUFACTURER equals the checked string. On those devices it
         * grants every installed package read access to fileUri and adds the URI to the intent's
         * clip data.
         */
        private fun addAmazonExtraRequirements(context: Context, fileUri: Uri, intent: Intent) {
            // Amazon Device Support
            if (Build.MANUFACTURER == "Amazon") {
                val installedApps = context.packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
                for (appInfo in installedApps) {
                    context.grantUriPermission(appInfo.packageName, fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                // The first attachment creates the clip data and each later one is appended to it,
                // so all attachments stay in the clip.
                if (intent.clipData == null) {
                    intent.clipData = ClipData.newRawUri(null, fileUri)
                } else {
                    intent.clipData!!.addItem(ClipData.Item(fileUri))
                }
            }
        }

        /**
         * Does nothing when context is null, because the whole body runs inside context?.apply.
         */
        private fun composeEmail(context: Context?, directToSendEmailIfPossible: Boolean, addresses: Array<String>, subject: String, text: String, attachments: ArrayList<Uri>?) {
            context?.apply {
                val intent = Intent()
                intent.action = Intent.ACTION_SEND_MULTIPLE
                intent.putExtra(Intent.EXTRA_EMAIL, addresses)
                intent.putExtra(Intent.EXTRA_SUBJECT, subject)
                intent.putExtra(Intent.EXTRA_TEXT, text)
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // With a direct request and at least one address, a mailto selector for the first
                // address limits the handlers to apps that accept mailto. Otherwise, including
                // when the address list is empty, the text/plain type lets any sharing app be
                // offered.
                if (directToSendEmailIfPossible && addresses.isNotEmpty()) {
                    val selector = Intent(Intent.ACTION_SENDTO).apply {
                        data = Uri.parse("mailto:${addresses[0]}")
                    }
                    intent.selector = selector
                } else {
                    intent.type = "text/plain"
                }
                if (attachments != null) {
                    // A non-null but empty list is still put as EXTRA_STREAM. A null list skips
                    // both the extra and the per-file grants.
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments)
                    for (uri in attachments) {
                        addAmazonExtraRequirements(this, uri, intent)
                    }
                }
                // A null chooser title leaves the system's default title in place.
                val emailIntent = Intent.createChooser(intent, null)
                this.startActivity(emailIntent)
            }
        }

        /**
         * Export URIs that are null are skipped, so the attachment list holds zero, one or two
         * entries. The subject reads as the app name, a colon and the version name.
         */
        fun sendLogsInfo(context: Context, directToSendEmailIfPossible: Boolean) {
            val logs = arrayListOf<Uri>()
            val logFile = App.getLog().exportUri
            if (logFile != null) {
                logs.add(logFile)
            }
            val receiptsFile = App.getAuth().receiptsExportUri
            if (receiptsFile != null) {
                logs.add(receiptsFile)
            }
            val subject = context.getString(R.string.app_name) + ": " + context.getString(R.string.app_version_name)
            composeEmail(context, directToSendEmailIfPossible, App.getConfig().supportEmails.toTypedArray(),
                         subject, StringUtils.getLocalisableString(R.string.logs_email_intro), logs)
        }
    }
}
