/*
 * Holds fixed composable lambdas, each showing one or more constant Text strings. Kotlin creates
 * each one once, when the object is first used, so callers get the same instance on every
 * recomposition. Each value's receiver type decides where it can be passed: plain lambdas fit
 * slots such as field labels or dialog titles, RowScope ones fit button content, and ColumnScope
 * ones must run inside a column.
 */
package io.github.quatetix.notes

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable content for the notes settings screen and its WebDAV dialogs.
internal object ComposableSingletonsNotesSettings {
    /**
     * It has no receiver scope, so it fits any plain composable slot, such as a text field label.
     */
    internal val folderLabel: @Composable () -> Unit = {
        Text("HTTPS WebDAV folder")
    }
    internal val usernameLabel: @Composable () -> Unit = {
        Text("Username")
    }
    internal val usernameSupportingText: @Composable () -> Unit = {
        Text("Synology usernames are supported. Email is not required.")
    }
    internal val passwordLabel: @Composable () -> Unit = {
        Text("Password")
    }
    /**
     * The RowScope receiver matches the content slot of Material3 buttons, so this can only be
     * invoked where a RowScope is available.
     */
    internal val connectLabel: @Composable RowScope.() -> Unit = {
        Text("Connect & merge")
    }
    internal val syncNowLabel: @Composable RowScope.() -> Unit = {
        Text("Sync now")
    }
    internal val disconnectLabel: @Composable RowScope.() -> Unit = {
        Text("Disconnect")
    }
    /**
     * The ColumnScope receiver means this can only be invoked inside a Column or another
     * ColumnScope provider.
     */
    internal val noConflictsText: @Composable ColumnScope.() -> Unit = {
        Text("There are no unresolved alternatives.")
    }
    internal val keepThisDeviceLabel: @Composable RowScope.() -> Unit = {
        Text("Keep this device")
    }
    internal val useWebDavLabel: @Composable RowScope.() -> Unit = {
        Text("Use WebDAV")
    }
    internal val offlineText: @Composable ColumnScope.() -> Unit = {
        Text("Notes work offline without an account. Markdown, notebooks, sections, pins, tags and attachments share the same format on both platforms.")
    }
    /**
     * This emits two Text composables. Inside a column they stack as two separate paragraphs, in
     * this order.
     */
    internal val privacyText: @Composable ColumnScope.() -> Unit = {
        Text("Ordinary notes are readable by your WebDAV server. Password-protected note content stays encrypted; titles and notebook organization remain visible. Use a trusted server and its backups.")
        Text("Changing the folder starts a new merge and keeps local notes. Disconnecting leaves this device's notes intact.")
    }
    /**
     * It shows the same word as disconnectLabel but is a separate value, so changing one label
     * leaves the other unchanged.
     */
    internal val confirmDisconnectLabel: @Composable RowScope.() -> Unit = {
        Text("Disconnect")
    }
    internal val cancelDisconnectLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
    /**
     * The plain lambda shape matches the title and text slots of a Material3 AlertDialog.
     */
    internal val disconnectTitle: @Composable () -> Unit = {
        Text("Disconnect WebDAV?")
    }
    internal val disconnectMessage: @Composable () -> Unit = {
        Text("Local notes remain on this device. The shared server library is not deleted.")
    }
}
