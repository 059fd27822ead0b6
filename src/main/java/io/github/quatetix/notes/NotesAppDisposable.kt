/*
 * Disposable effect result whose dispose does nothing, so disposal releases nothing.
 */
package io.github.quatetix.notes

import androidx.compose.runtime.DisposableEffectResult

internal class NotesAppDisposable : DisposableEffectResult {
    override fun dispose() {}
}
