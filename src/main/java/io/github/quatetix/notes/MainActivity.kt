package io.github.quatetix.notes

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class MainActivity : ComponentActivity() {
    private val model: NotesModel by viewModels()
    /** A link shared to the app (ACTION_SEND text), waiting to be saved: url to title. */
    private var shared by mutableStateOf<Pair<String, String>?>(null)
    private var away = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) receive(intent)
        setContent {
            AuroraTheme {
                NotesApp(model)
                shared?.let { (url, title) -> SharedPageDialog(model, url, title) { shared = null } }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        receive(intent)
    }

    private fun receive(intent: Intent?) {
        if (intent?.action != Intent.ACTION_SEND) return
        val text = intent.getStringExtra(Intent.EXTRA_TEXT) ?: return
        val url = Regex("""https?://\S+""").find(text)?.value ?: text.trim()
        shared = url to (intent.getStringExtra(Intent.EXTRA_SUBJECT) ?: text.replace(url, "").trim())
    }

    override fun onStart() {
        super.onStart()
        if (away) {
            away = false
            model.foreground()
        }
    }

    override fun onStop() {
        super.onStop()
        if (!isChangingConfigurations) {
            away = true
            model.background()
        }
    }
}
