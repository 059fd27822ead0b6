/*
 * Renders the notes navigation: a grid of overview tiles and a collapsible tree of groups and
 * notebooks, both built from JSONObject lists and a shared NotesModel. Tiles and rows read their
 * numbers from model.snapshot's "counts" object, choosing the "views", "books" or "folders" map by
 * item kind and falling back to 0 when any level is missing. Taps and toggles go back through
 * model.select and model.setTreeExpanded, and model.treeExpanded decides which branches are drawn.
 * NotebookChildren recurses to build nested notebooks under a parent folder id.
 */
package io.github.quatetix.notes

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.quatetix.shared.settings.WorkspaceOverviewTile
import org.json.JSONObject

@Composable
fun NotebookOverview(books: List<JSONObject>, model: NotesModel) {
    // Four fixed views come first, followed by one tile per pinned notebook, which is flagged as a
    // book so its count and selection use the notebook id.
    val overviews = listOf(
        Overview("all", "All notes", Icons.Default.List, "blue"),
        Overview("recent", "Recent", Icons.Default.DateRange, "coral"),
        Overview("favorites", "Favorites", Icons.Default.Star, "amber"),
        Overview("trash", "Trash", Icons.Default.Delete, "neutral"),
    ) + books.filter { it.optBoolean("pinned") }.map { Overview(it.getString("id"), it.getString("name"), NotebookSymbol, "purple", true) }
    // Tiles are laid out two per row, so five tiles give rows of 2, 2 and 1.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) { overviews.chunked(2).forEach { row -> Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // A book tile selects ("book", id), while a view tile passes its own id as the kind with
        // an empty second argument.
        row.forEach { item -> val count = model.snapshot.optJSONObject("counts")?.optJSONObject(if (item.book) "books" else "views")?.optInt(item.id, 0) ?: 0; WorkspaceOverviewTile(item.title, count, listColor(item.color), Modifier.weight(1f).testTag("view:${item.id}"), { Icon(item.icon, null, tint = it) }) { model.select(if (item.book) "book" else item.id, if (item.book) item.id else "") } }
        // A weighted spacer fills the empty slot so a lone last tile stays half width instead of
        // stretching across the row.
        if (row.size == 1) Spacer(Modifier.weight(1f)) } } }
}

@Composable
fun NotebookTree(books: List<JSONObject>, groups: List<JSONObject>, model: NotesModel) {
    // Notebooks with no folder are listed first at depth 0, then each group follows.
    Surface(Modifier.fillMaxWidth(), RoundedCornerShape(26.dp), MaterialTheme.colorScheme.surface) { Column(Modifier.padding(vertical = 8.dp)) {
        NotebookChildren(books, null, 0, model)
        groups.forEach { group ->
            val id = group.getString("id"); val expanded = model.treeExpanded(id, true); Row(Modifier.fillMaxWidth().testTag("group:$id").clickable { model.setTreeExpanded(id, true, !expanded) }.heightIn(min = 64.dp).padding(horizontal = 20.dp), Arrangement.spacedBy(16.dp), Alignment.CenterVertically) {
                Icon(NotebookSymbol, null, tint = MaterialTheme.colorScheme.onSurfaceVariant); Text(group.getString("name"), Modifier.weight(1f), fontSize = 18.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                val count = model.snapshot.optJSONObject("counts")?.optJSONObject("folders")?.optInt(id, 0) ?: 0
                Text(count.toString(), color = MaterialTheme.colorScheme.onSurfaceVariant)
                Icon(if (expanded) Icons.Default.KeyboardArrowDown else Icons.AutoMirrored.Filled.KeyboardArrowRight, "${if (expanded) "Collapse" else "Expand"} ${group.getString("name")}", tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // An expanded group lists only the notebooks whose folder equals the group id,
            // indented one level.
            if (expanded) NotebookChildren(books, id, 1, model)
        }
    } }
}

@Composable
private fun NotebookChildren(books: List<JSONObject>, parent: String?, depth: Int, model: NotesModel) {
    // Stop descending past a fixed nesting depth
    if (depth > 31) return
    // A blank folder, or the literal text "null", is treated as no folder, so these notebooks
    // match the null parent used for the root level.
    books.filter { it.optString("folder").takeIf { value -> value.isNotBlank() && value != "null" } == parent }.forEach { book ->
        val id = book.getString("id") ; val hasChildren = books.any { child -> child.optString("folder") == id }; if (book.optBoolean("pinned") && !hasChildren) return@forEach; val expanded = model.treeExpanded(id)
        Column(Modifier.testTag("book:$id")) {
            // Indentation grows by 14dp per level, so depth 2 starts at 48dp.
            Row(Modifier.fillMaxWidth().clickable { model.select("book", id) }.heightIn(min = 64.dp).padding(start = (20 + depth * 14).dp, top = 8.dp, end = 20.dp, bottom = 8.dp), Arrangement.spacedBy(16.dp), Alignment.CenterVertically) {
                Box(Modifier.size(36.dp).background(listColor("purple"), CircleShape), contentAlignment = Alignment.Center) { Icon(NotebookSymbol, null, Modifier.size(20.dp), tint = Color(0xFF0B1424)) }
                Text(book.getString("name"), Modifier.weight(1f), fontSize = 17.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                val count = model.snapshot.optJSONObject("counts")?.optJSONObject("books")?.optInt(id, 0) ?: 0
                Text(count.toString(), color = MaterialTheme.colorScheme.onSurfaceVariant)
                // Only notebooks with children get a toggle button; the others show a plain arrow,
                // and tapping the row opens the notebook.
                if (hasChildren) IconButton({ model.setTreeExpanded(id, false, !expanded) }, Modifier.size(32.dp).testTag("expand:$id")) { Icon(if (expanded) Icons.Default.KeyboardArrowDown else Icons.AutoMirrored.Filled.KeyboardArrowRight, "${if (expanded) "Collapse" else "Expand"} ${book.getString("name")}", tint = MaterialTheme.colorScheme.onSurfaceVariant) }
                else Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, "Open ${book.getString("name")}", tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // The 72dp base is 20dp padding plus the 36dp badge plus the 16dp gap, which lines the
            // divider up with the title text at every depth.
            HorizontalDivider(modifier = Modifier.padding(start = (72 + depth * 14).dp, end = 20.dp), color = MaterialTheme.colorScheme.outline.copy(alpha = 0.35f))
            // Recursion only happens for expanded notebooks, and the depth check above ends the
            // recursion if folder links loop back on themselves.
            if (hasChildren && expanded) NotebookChildren(books, id, depth + 1, model)
        }
    }
}

/**
 * The outline is drawn on a 24 by 24 viewport with a 1.8 stroke, and each Icon that uses it
 * recolours it through its tint.
 */
private val NotebookSymbol = ImageVector.Builder("Notebook", 24.dp, 24.dp, 24f, 24f).path(stroke = SolidColor(Color.Black), strokeLineWidth = 1.8f) {
    moveTo(2f, 7f); lineTo(2f, 20f); lineTo(22f, 20f); lineTo(22f, 6f); lineTo(12f, 6f); lineTo(9f, 3f); lineTo(2f, 3f); lineTo(2f, 7f); lineTo(22f, 7f)
}.build()
