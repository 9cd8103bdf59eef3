/*
 * Lets an admin maintain the local catalogue from inside the profile screen, all in one lazy list:
 * a genre card, a title card, an optional title form, an optional episode editor, then one row per
 * stored title. Title rows set editingContent and showContentForm, and these two values decide
 * whether ContentForm and EpisodeEditor appear. Both children key their remembered inputs on the
 * title's id, so moving to another title starts with fresh inputs. A delete from any part only
 * stores a name and an action in pendingDelete; the shared ConfirmDeleteDialog runs that action
 * once the admin confirms. Saves go through AppViewModel, and the lists redraw from the flows they
 * collect.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.ContentEntity
import com.example.data.GenreEntity
import com.example.ui.AppViewModel
import com.example.ui.theme.AppTheme

/** The fields of the content form, in the order the view model's add/update take them. */
private val CONTENT_FIELDS = listOf(
    "title" to "عنوان فارسی",
    "englishTitle" to "عنوان انگلیسی",
    "synopsis" to "خلاصه داستان",
    "posterPath" to "آدرس پوستر",
    "actors" to "بازیگران",
    "genres" to "ژانرها (با کاما)",
    "year" to "سال",
    "rating" to "امتیاز",
    "freeEpisodesCount" to "تعداد قسمت‌های رایگان",
    "status" to "وضعیت",
    "lastUpdatedEpisode" to "آخرین قسمت",
    "lastSubtitleEpisode" to "آخرین زیرنویس",
    "ostZipUrl" to "لینک زیپ موسیقی متن"
)

/**
 * Turns a stored title into the form's text values, keyed like CONTENT_FIELDS, so ContentForm can
 * prefill its state map. Numbers become their toString text, so a rating of 7.5 gives "7.5". A
 * null ostZipUrl becomes an empty string, so every key has a value. contentType is not included;
 * the form keeps it in its own state.
 */
private fun ContentEntity.formValues(): Map<String, String> = mapOf(
    "title" to title, "englishTitle" to englishTitle, "synopsis" to synopsis, "posterPath" to posterPath,
    "actors" to actors, "genres" to genres, "year" to year, "rating" to rating.toString(),
    "freeEpisodesCount" to freeEpisodesCount.toString(), "status" to status,
    "lastUpdatedEpisode" to lastUpdatedEpisode, "lastSubtitleEpisode" to lastSubtitleEpisode, "ostZipUrl" to (ostZipUrl ?: "")
)

/**
 * Admin tools of the profile tab (shown only to an admin user): genres, titles and episodes are
 * added, edited and (after a confirm dialog) deleted in the local catalogue through the view model's admin actions.
 */
@Composable
internal fun ProfileAdminTab(viewModel: AppViewModel, modifier: Modifier = Modifier) {
    // Genres come from a view model state flow. Titles come straight from the repository flow,
    // which yields an empty list until its first emission.
    val genres by viewModel.allGenres.collectAsState()
    val contents by viewModel.repository.allContent.collectAsState(initial = emptyList())
    // editingGenre picks between adding a new genre and renaming an existing one. genreName holds
    // the text field in both modes and is cleared whenever a mode is left.
    var editingGenre by remember { mutableStateOf<GenreEntity?>(null) }
    var genreName by remember { mutableStateOf("") }
    // With editingContent null and showContentForm true, the add form is shown. A non-null
    // editingContent also shows the episode editor for that title, even after the form is hidden.
    var editingContent by remember { mutableStateOf<ContentEntity?>(null) }
    var showContentForm by remember { mutableStateOf(false) }
    // The delete waiting for confirmation: the name shown in the dialog paired with the action to
    // run on confirm. Null means no dialog is open.
    var pendingDelete by remember { mutableStateOf<Pair<String, () -> Unit>?>(null) }
    val colors = AppTheme.colors

    LazyColumn(
        modifier = modifier.testTag("profile_admin_list"),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // First list item: the genre card, with one row per genre followed by the shared name
        // field and its buttons.
        item {
            ProfileCard(Modifier.testTag("admin_genres")) {
                SectionTitle("ژانرها")
                // One row per genre, with edit and delete buttons whose test tags carry the genre
                // id.
                genres.forEach { genre ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(text = genre.name, color = colors.textSecondary, fontSize = 13.sp, modifier = Modifier.weight(1f))
                        // Editing copies the genre's current name into the shared field, so a
                        // rename starts from the existing text.
                        IconButton(
                            onClick = { editingGenre = genre; genreName = genre.name },
                            modifier = Modifier.testTag("admin_genre_edit_${genre.id}")
                        ) { Icon(Icons.Filled.Edit, contentDescription = "ویرایش", tint = colors.textMuted) }
                        AdminDeleteButton("admin_genre_delete_${genre.id}") {
                            // Deleting the genre that is being renamed also leaves rename mode.
                            // Otherwise the save button would later try to update a genre id that
                            // was already deleted.
                            pendingDelete = genre.name to {
                                if (editingGenre?.id == genre.id) { editingGenre = null; genreName = "" }
                                viewModel.deleteGenre(genre.id)
                            }
                        }
                    }
                }
                // The label names the genre being renamed while in rename mode. The field and its
                // state are the same in both modes.
                AdminField(if (editingGenre == null) "نام ژانر جدید" else "نام جدید «${editingGenre?.name}»", genreName, "admin_genre_name") { genreName = it }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Reads editingGenre once into target so the null check holds for the call.
                    // With no target, the text is added as a new genre; otherwise it renames that
                    // genre's id. The text is passed as typed. Both paths then reset the field and
                    // return to add mode, so the button label switches back as well.
                    Button(
                        onClick = {
                            val target = editingGenre
                            if (target == null) viewModel.addGenre(genreName) else viewModel.updateGenre(target.id, genreName)
                            editingGenre = null
                            genreName = ""
                        },
                        colors = ButtonDefaults.buttonColors(containerColor = colors.primary),
                        modifier = Modifier.testTag("admin_genre_save")
                    ) { Text(text = if (editingGenre == null) "افزودن ژانر" else "ذخیره ژانر") }
                    // Cancel appears only in rename mode. It returns to add mode with an empty
                    // field and sends nothing to the view model.
                    if (editingGenre != null) TextButton(onClick = { editingGenre = null; genreName = "" }) { Text(text = "انصراف", color = colors.textSecondary) }
                }
            }
        }
        item {
            ProfileCard(Modifier.testTag("admin_contents")) {
                SectionTitle("عناوین")
                // Clearing editingContent before showing the form opens the add form and also
                // removes any open episode editor.
                Button(
                    onClick = { editingContent = null; showContentForm = true },
                    colors = ButtonDefaults.buttonColors(containerColor = colors.primary),
                    modifier = Modifier.testTag("admin_content_new")
                ) { Text(text = "افزودن عنوان جدید") }
            }
        }
        // The item key includes the edited title's id, or 0 for a new title, so switching titles
        // gives the form a new list slot. ContentForm also resets its remembered values on the
        // same id.
        if (showContentForm) {
            item(key = "content_form_${editingContent?.id ?: 0}") {
                // After a save only the form is hidden. editingContent stays set, so the episode
                // editor of an edited title remains open.
                ContentForm(viewModel, editingContent, onDone = { showContentForm = false })
            }
        }
        // Shown for the title picked with its edit button. Its episode deletes reuse this tab's
        // confirm dialog by filling pendingDelete.
        editingContent?.let { content ->
            item(key = "episodes_${content.id}") { EpisodeEditor(viewModel, content) { name, delete -> pendingDelete = name to delete } }
        }
        // Keyed by title id, so rows keep their identity when the repository flow adds, removes or
        // reorders titles.
        items(contents, key = { it.id }) { content ->
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                Text(text = content.title, color = colors.textPrimary, fontSize = 13.sp, modifier = Modifier.weight(1f))
                TextButton(
                    onClick = { editingContent = content; showContentForm = true },
                    modifier = Modifier.testTag("admin_content_edit_${content.id}")
                ) { Text(text = "ویرایش", color = colors.primary, fontSize = 12.sp) }
                AdminDeleteButton("admin_content_delete_${content.id}") {
                    // If the title being deleted is open in the form, the form and its episode
                    // editor are closed first. The delete itself waits for the confirm dialog like
                    // every other admin delete.
                    pendingDelete = content.title to {
                        if (editingContent?.id == content.id) { editingContent = null; showContentForm = false }
                        viewModel.deleteContent(content.id)
                    }
                }
            }
        }
        // Leaves 80 dp of blank space after the last title row.
        item { Spacer(modifier = Modifier.height(80.dp)) }
    }

    // Confirming runs the stored action and then closes the dialog. Dismissing only clears
    // pendingDelete, so nothing is deleted.
    pendingDelete?.let { (name, delete) ->
        ConfirmDeleteDialog("حذف", "«$name» حذف شود؟", "admin_delete_confirm", onConfirm = {
            delete()
            pendingDelete = null
        }) { pendingDelete = null }
    }
}

/**
 * Trash icon button used for every admin delete. It only reports the click; the caller decides
 * what a confirmed delete does.
 */
@Composable
private fun AdminDeleteButton(tag: String, onClick: () -> Unit) {
    IconButton(onClick = onClick, modifier = Modifier.testTag(tag)) {
        Icon(Icons.Filled.Delete, contentDescription = "حذف", tint = AppTheme.colors.error)
    }
}

/**
 * Full-width outlined text field shared by all admin inputs. The caller owns the value and
 * receives every edit through onChange.
 */
@Composable
private fun AdminField(label: String, value: String, tag: String, singleLine: Boolean = true, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(text = label, fontSize = 12.sp) },
        singleLine = singleLine,
        modifier = Modifier.fillMaxWidth().testTag(tag)
    )
}

/** Add form when [editing] is null, otherwise the edit form of that title. */
@Composable
private fun ContentForm(viewModel: AppViewModel, editing: ContentEntity?, onDone: () -> Unit) {
    val colors = AppTheme.colors
    // The form's text lives in one observable map keyed by field name, rebuilt when the edited
    // title's id changes. For a new title the map starts empty, and missing keys read as empty
    // strings through v.
    val values = remember(editing?.id) {
        androidx.compose.runtime.mutableStateMapOf<String, String>().apply { editing?.formValues()?.let { putAll(it) } }
    }
    // The title type is kept apart from the text fields. It comes from the edited title, or
    // defaults to SERIES for a new one.
    var contentType by remember(editing?.id) { mutableStateOf(editing?.contentType ?: "SERIES") }
    // Pasted download link text, offered only when adding a title. It is passed to addContent as
    // raw text, without parsing here.
    var rawLinks by remember(editing?.id) { mutableStateOf("") }
    var rawOstLinks by remember(editing?.id) { mutableStateOf("") }
    // Reads one form value, treating a key not yet typed as an empty string.
    fun v(key: String) = values[key] ?: ""

    ProfileCard(Modifier.testTag("admin_content_form")) {
        SectionTitle(if (editing == null) "عنوان جدید" else "ویرایش «${editing.title}»")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Two chips choose the type. The selected chip is the one whose key equals
            // contentType, and clicking a chip stores its key.
            listOf("SERIES" to "سریال", "MOVIE" to "فیلم").forEach { (type, label) ->
                FilterChip(
                    selected = contentType == type,
                    onClick = { contentType = type },
                    label = { Text(text = label) },
                    modifier = Modifier.testTag("admin_type_${type.lowercase()}")
                )
            }
        }
        // One field per CONTENT_FIELDS entry, in that order. Only the synopsis field may wrap onto
        // several lines.
        CONTENT_FIELDS.forEach { (key, label) ->
            AdminField(label, v(key), "admin_field_$key", singleLine = key != "synopsis") { values[key] = it }
        }
        // The two raw link fields exist only in the add form. Episodes of an existing title are
        // managed in EpisodeEditor instead.
        if (editing == null) {
            AdminField("لینک‌های دانلود قسمت‌ها", rawLinks, "admin_field_rawLinks", singleLine = false) { rawLinks = it }
            AdminField("لینک‌های موسیقی متن", rawOstLinks, "admin_field_rawOstLinks", singleLine = false) { rawOstLinks = it }
        }
        // Text is converted only when saving. A rating that does not parse becomes 0, so "8,5"
        // fails toFloatOrNull and is saved as 0. A free-episode count that does not parse becomes
        // 2, and a blank status becomes COMPLETED. The button stays disabled until the title field
        // has non-blank text.
        Button(
            onClick = {
                val rating = v("rating").toFloatOrNull() ?: 0f
                val free = v("freeEpisodesCount").toIntOrNull() ?: 2
                val status = v("status").ifBlank { "COMPLETED" }
                if (editing == null) {
                    // A new title gets every field, the chosen type, both raw link texts, and
                    // empty lists for the two list arguments.
                    viewModel.addContent(
                        v("title"), v("englishTitle"), v("synopsis"), v("posterPath"), v("actors"), v("genres"), contentType,
                        v("year"), rating, free, status, v("lastUpdatedEpisode"), v("lastSubtitleEpisode"), v("ostZipUrl"),
                        emptyList(), rawLinks, emptyList(), rawOstLinks
                    )
                } else {
                    // An edit sends the same fields under the title's id. Links are not part of
                    // this call.
                    viewModel.updateContent(
                        editing.id, v("title"), v("englishTitle"), v("synopsis"), v("posterPath"), v("actors"), v("genres"),
                        contentType, v("year"), rating, free, status, v("lastUpdatedEpisode"), v("lastSubtitleEpisode"), v("ostZipUrl")
                    )
                }
                onDone()
            },
            enabled = v("title").isNotBlank(),
            colors = ButtonDefaults.buttonColors(containerColor = colors.primary),
            modifier = Modifier.fillMaxWidth().testTag("admin_content_save")
        ) { Text(text = if (editing == null) "ثبت عنوان" else "ذخیره تغییرات", fontWeight = FontWeight.Bold) }
    }
}

/** Episodes of one title: the list (each deletable through [confirmDelete]), one new episode by hand, or many from pasted links. */
@Composable
private fun EpisodeEditor(viewModel: AppViewModel, content: ContentEntity, confirmDelete: (String, () -> Unit) -> Unit) {
    // Lists one title's episodes with their deletes, adds a single episode from six fields, or
    // adds many from pasted link text. The caller's confirm dialog handles deletes.
    val colors = AppTheme.colors
    // The episode flow is remembered per title id, so recomposition reuses it instead of
    // restarting collection. It shows an empty list until the first emission.
    val episodes by remember(content.id) { viewModel.repository.getEpisodesForContentFlow(content.id) }.collectAsState(initial = emptyList())
    // Six text slots that match labels by index. Slots 2 to 4 carry the 480p, 720p and 1080p
    // links, and all six are passed to addEpisode in this order.
    val fields = remember(content.id) { mutableStateListOf("", "", "", "", "", "") }
    // Pasted episode and soundtrack link text for the bulk add. Like the slots, it resets when a
    // different title is edited.
    var bulkEpisodes by remember(content.id) { mutableStateOf("") }
    var bulkOst by remember(content.id) { mutableStateOf("") }
    val labels = listOf("شماره قسمت", "عنوان قسمت", "لینک 480p", "لینک 720p", "لینک 1080p", "مدت")

    ProfileCard(Modifier.testTag("admin_episodes")) {
        SectionTitle("قسمت‌های «${content.title}»")
        // One row per loaded episode. Deleting passes the episode title and a deleteEpisode action
        // to the caller's confirm dialog.
        episodes.forEach { ep ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Shows the parsed episode number before the title. The text carries a test tag
                // with the episode id.
                Text(text = "${ep.getParsedEpisodeNumber()}. ${ep.title}", color = colors.textSecondary, fontSize = 12.sp, modifier = Modifier.weight(1f).testTag("admin_episode_${ep.id}"))
                AdminDeleteButton("admin_episode_delete_${ep.id}") { confirmDelete(ep.title) { viewModel.deleteEpisode(ep) } }
            }
        }
        // Each field writes back into its own slot by index.
        labels.forEachIndexed { i, label -> AdminField(label, fields[i], "admin_episode_field_$i") { fields[i] = it } }
        // A blank or non-numeric number falls back to one past the loaded count, so with 5
        // episodes listed the new one gets 6. All six slots are cleared after the call. The button
        // needs a non-blank title slot.
        Button(
            onClick = {
                viewModel.addEpisode(content.id, fields[0].toIntOrNull() ?: (episodes.size + 1), fields[1], fields[2], fields[3], fields[4], fields[5])
                for (i in fields.indices) fields[i] = ""
            },
            enabled = fields[1].isNotBlank(),
            colors = ButtonDefaults.buttonColors(containerColor = colors.primary),
            modifier = Modifier.fillMaxWidth().testTag("admin_episode_add")
        ) { Text(text = "افزودن قسمت") }
        // Takes one link per line for episodes, to be split by the view model's bulk parser.
        AdminField("لینک‌های قسمت‌ها (هر خط یک لینک)", bulkEpisodes, "admin_bulk_episodes", singleLine = false) { bulkEpisodes = it }
        AdminField("لینک‌های موسیقی متن", bulkOst, "admin_bulk_ost", singleLine = false) { bulkOst = it }
        // Both pasted texts go to parseAndAddBulkLinks in a single call and are then cleared. The
        // button is enabled when either text is non-blank.
        Button(
            onClick = {
                viewModel.parseAndAddBulkLinks(content.id, bulkEpisodes, bulkOst)
                bulkEpisodes = ""
                bulkOst = ""
            },
            enabled = bulkEpisodes.isNotBlank() || bulkOst.isNotBlank(),
            colors = ButtonDefaults.buttonColors(containerColor = colors.secondary),
            modifier = Modifier.fillMaxWidth().testTag("admin_bulk_add")
        ) { Text(text = "افزودن از لینک‌ها") }
    }
}
