/*
 * Renders the Notes settings screen as a small in-page navigator: a `section` string picks home,
 * sync, conflicts or privacy, and the back action returns to home before closing. Form fields
 * start from the "config" object in `model.syncStatus` and are reloaded when it changes, unless
 * the user has edited them. The connect, sync, resolve and disconnect buttons call into
 * `NotesModel` and are disabled while `model.syncing` is true. Disconnecting goes through a
 * confirmation dialog drawn after the page.
 */
package io.github.quatetix.notes

import android.net.Uri
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import io.github.quatetix.shared.settings.AuroraTextAction
import io.github.quatetix.shared.settings.SettingsAbout
import io.github.quatetix.shared.settings.SettingsGroup
import io.github.quatetix.shared.settings.SettingsLink
import io.github.quatetix.shared.settings.SettingsPage
import io.github.quatetix.shared.settings.SettingsToggle

@Composable
internal fun NotesSettings(model: NotesModel, close: () -> Unit) {
    // This is null when `syncStatus` has no "config" object. The password hint, the extra sync
    // buttons and the default for automatic sync all depend on that case.
    val config = model.syncStatus.optJSONObject("config")
    // When the "conflicts" array is absent, this becomes an empty list, so the count and the
    // empty-state checks below never see null.
    val conflicts = model.syncStatus.optJSONArray("conflicts")
        ?.objects() ?: emptyList()
    // Keying `remember` on `model.settingsStart` resets navigation whenever the model asks for a
    // different starting section. Taps inside the page change only the local value.
    var section by remember(model.settingsStart) {
        mutableStateOf(model.settingsStart)
    }
    // Folder and username start from the saved config, or empty when there is none.
    var folder by remember { mutableStateOf(config?.optString("folder").orEmpty()) }
    var username by remember { mutableStateOf(config?.optString("username").orEmpty()) }
    // The password is never read back from config. It always starts empty, and every exit path
    // clears it again.
    var password by remember { mutableStateOf("") }
    // The `?: true` default applies only when config is null. A config object that lacks the
    // "automatic" key yields false through `optBoolean`.
    var automatic by remember { mutableStateOf(config?.optBoolean("automatic") ?: true) }
    // Edits to folder, username and the toggle set this flag. Password edits do not.
    var edited by remember { mutableStateOf(false) }
    var showDisconnect by remember { mutableStateOf(false) }

    // Reload the saved configuration unless the user has pending edits.
    LaunchedEffect(config?.toString()) {
        // Without this guard, any change to the saved config would overwrite what the user is
        // typing.
        if (!edited) {
            folder = config?.optString("folder").orEmpty()
            username = config?.optString("username").orEmpty()
            automatic = config?.optBoolean("automatic") ?: true
        }
    }

    // Each section gets its own freshly remembered `ScrollState`, so switching sections starts at
    // the top.
    SettingsPage(
        "Notes",
        {
            // The password is cleared before navigating, so a typed secret does not survive
            // leaving the sync section.
            password = ""
            if (section == "home") close() else section = "home"
        },
        when (section) { "sync" -> "WebDAV sync"; "conflicts" -> "Conflicts"; "privacy" -> "Privacy & storage"; else -> "Settings" },
        Modifier.testTag("notes-settings-page"),
        scrollState = remember(section) { ScrollState(0) },
    ) {
        // Any section value not listed here renders no content, although the title still falls
        // back to "Settings".
        when (section) {
            "home" -> {
                SettingsGroup("Accounts & sync") {
                    // The subtitle shows the host parsed from the saved folder URL. It falls back
                    // to the not-connected text when config is null or the URL yields no host.
                    SettingsLink("WebDAV sync", config?.optString("folder")?.let(Uri::parse)?.host ?: "Not connected · Your notes stay on this device", { section = "sync" }, Modifier.testTag("notes-settings-sync"))
                    // The final argument is true only when conflicts exist. For example, three
                    // entries produce "3 alternatives to review".
                    SettingsLink("Conflicts", if (conflicts.isEmpty()) "No unresolved alternatives" else "${conflicts.size} alternatives to review", { section = "conflicts" }, Modifier.testTag("notes-settings-conflicts"), conflicts.isNotEmpty())
                }
                SettingsGroup("Preferences") {
                    SettingsLink("Privacy & storage", "Offline notes, protection and shared data", { section = "privacy" }, Modifier.testTag("notes-settings-privacy"))
                }
                SettingsAbout("Notes", BuildConfig.VERSION_NAME)
            }
            "sync" -> {
                SettingsGroup("Server") {
                    Text(
                        "Use the same writable HTTPS WebDAV folder on Fedora and Android. Connecting merges local notes with the shared library.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Setting `edited` here stops the config reload effect from overwriting the
                    // field.
                    OutlinedTextField(
                        value = folder,
                        onValueChange = { folder = it; edited = true },
                        label = { Text("WebDAV folder URL") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth().testTag("webdav-folder"),
                    )
                    OutlinedTextField(
                        value = username,
                        onValueChange = { username = it; edited = true },
                        label = { Text("Username") },
                        supportingText = { Text("Optional for anonymous WebDAV") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth().testTag("webdav-username"),
                    )
                    // The hint depends only on whether a config exists. With a saved account, the
                    // text says an empty field keeps the existing password.
                    OutlinedTextField(
                        value = password,
                        onValueChange = { password = it },
                        label = { Text("Password") },
                        supportingText = { Text(if (config == null) "Stored with Android Keystore" else "Leave empty to keep the password for this account") },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth().testTag("webdav-password"),
                    )
                }
                SettingsGroup("Synchronization") {
                    SettingsToggle(
                        "Automatic sync",
                        automatic,
                        { automatic = it; edited = true },
                        description = "After edits, on open and when connectivity returns. Background checks start from every 15 minutes; battery restrictions can delay them.",
                    )
                    // The password is copied to UTF-8 bytes, and the text field is cleared before
                    // `connect` is called. The model therefore receives the secret as a byte array
                    // while the UI state no longer holds it.
                    Button(
                        onClick = {
                            val secret = password.toByteArray(Charsets.UTF_8)
                            password = ""
                            model.connect(folder, username, secret, automatic)
                        },
                        enabled = !model.syncing,
                        modifier = Modifier.fillMaxWidth().testTag("webdav-connect"),
                    ) { Text("Connect and synchronize") }
                    // `model.status` is shown under the connect button whether or not a config
                    // exists.
                    Text(model.status, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    // "Synchronize now" and "Disconnect" appear only after a configuration exists.
                    if (config != null) {
                        OutlinedButton(
                            onClick = { model.sync(true) },
                            enabled = !model.syncing,
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("Synchronize now") }
                        // This only opens the confirmation dialog. The actual disconnect happens
                        // in the dialog's confirm action.
                        AuroraTextAction(
                            { showDisconnect = true },
                            enabled = !model.syncing,
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
                        ) { Text("Disconnect") }
                    }
                }
            }
            "conflicts" -> if (conflicts.isEmpty()) {
                SettingsGroup("Up to date") {
                    Text("No unresolved alternatives")
                }
            } else {
                Text(
                    "Both versions are retained until you choose. Accepting a remote permanent deletion removes this device's item.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Each conflict gets its own group titled by its "title". With `org.json`,
                // `getString` throws if that key is missing, unlike the `opt` calls used
                // elsewhere.
                conflicts.forEach { conflict ->
                    SettingsGroup(conflict.getString("title")) {
                        // The deletion notice appears only when "remote_deleted" is true. Both
                        // resolution buttons are shown either way.
                        if (conflict.optBoolean("remote_deleted"))
                            Text("Deleted permanently on WebDAV")
                        // Passing true to `resolve` keeps this device's version. The action below
                        // passes false to accept the WebDAV version.
                        OutlinedButton(
                            onClick = { model.resolve(conflict, true) },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !model.syncing,
                        ) { Text("Keep this device and synchronize") }
                        AuroraTextAction(
                            onClick = { model.resolve(conflict, false) },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !model.syncing,
                        ) { Text("Accept WebDAV version") }
                    }
                }
            }
            "privacy" -> {
                SettingsGroup("On this device") {
                    Text("Offline notes and the metadata needed to reconcile the same WebDAV library are stored in Aurora's protected application directory.")
                    Text("WebDAV credentials are encrypted and unlocked only while an action requires them.")
                }
                SettingsGroup("Shared data") {
                    Text("WebDAV traffic goes directly between this device and the server selected by the user.")
                }
            }
        }
    }

    // The dialog sits outside `SettingsPage`, so it overlays whichever section is showing.
    // Confirming clears the password and hides the dialog before calling `model.disconnect()`.
    if (showDisconnect) AlertDialog(
        onDismissRequest = { showDisconnect = false },
        title = { Text("Disconnect WebDAV?") },
        text = { Text("Remove this device's configured account and synchronization state. Local notes remain available, but the cached WebDAV library and pending conflicts will be removed.") },
        confirmButton = {
            AuroraTextAction(
                onClick = {
                    password = ""
                    showDisconnect = false
                    model.disconnect()
                },
                content = { Text("Disconnect") },
            )
        },
        dismissButton = { AuroraTextAction(onClick = { showDisconnect = false }) { Text("Cancel") } },
    )
}
