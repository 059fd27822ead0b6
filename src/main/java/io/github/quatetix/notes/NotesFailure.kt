/*
 * Exception carrying a kind string alongside the message passed to Exception.
 */
package io.github.quatetix.notes

class NotesFailure(val kind: String, message: String) : Exception(message)
