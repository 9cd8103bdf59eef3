package com.example.data

/**
 * Sync episodes and OST parts, preserving existing IDs.
 *
 * Strategy:
 * 1. For each new episode, try to match by episode number to an existing episode.
 *    If found, keep the existing ID. If not found, fall back to the existing episode
 *    at the same position (or the only one, if both lists have a single entry), unless
 *    another new episode keeps that one's ID by number.
 * 2. Delete old episodes whose IDs are no longer in the updated list (truly removed).
 * 3. Insert all updated episodes.
 *
 * The same approach is used for OST parts by matching on title.
 */
suspend fun syncEpisodesAndOst(
    repository: Repository,
    contentId: Int,
    newEpisodes: List<EpisodeEntity>,
    newOstParts: List<OSTPartEntity>
) {
    // 1. Episodes
    if (newEpisodes.isNotEmpty()) {
        val existingEpisodes = repository.episodeDao.getEpisodesForContent(contentId)
        val existingByNumber = existingEpisodes.associateBy { it.episodeNumber }
        val matchedIds = newEpisodes.mapNotNull { existingByNumber[it.episodeNumber]?.id }.toSet()
        val updatedEpisodes = newEpisodes.mapIndexed { index, newEp ->
            val existing =
                existingByNumber[newEp.episodeNumber]
                    ?: when {
                        // With one new and one stored episode, a renumbered episode still keeps
                        // its stored ID.
                        newEpisodes.size == 1 && existingEpisodes.size == 1 -> {
                            existingEpisodes.first()
                        }

                        else -> existingEpisodes.getOrNull(index)
                    }?.takeIf { it.id !in matchedIds }
            existing?.let { newEp.copy(id = it.id) } ?: newEp
        }
        // An ID of zero means no stored row was matched, so only nonzero IDs mark stored episodes
        // as kept.
        val newEpisodeIds = updatedEpisodes.map { it.id }.filter { it != 0 }.toSet()
        existingEpisodes.forEach { old ->
            if (old.id !in newEpisodeIds) repository.episodeDao.deleteEpisodeById(old.id)
        }
        // Deletes run first, so removed rows are gone before any insert.
        updatedEpisodes.forEach { repository.episodeDao.insertEpisode(it) }
    }

    // 2. OST Parts
    if (newOstParts.isEmpty()) return
    val existingOstParts = repository.db.ostPartDao().getOstPartsForContent(contentId)
    val existingByTitle = existingOstParts.associateBy { it.title }
    val matchedOstIds = newOstParts.mapNotNull { existingByTitle[it.title]?.id }.toSet()
    val updatedOstParts = newOstParts.mapIndexed { index, newOst ->
        val existing = existingByTitle[newOst.title] ?: existingOstParts.getOrNull(index)?.takeIf { it.id !in matchedOstIds }
        existing?.let { newOst.copy(id = it.id) } ?: newOst
    }
    val newOstPartIds = updatedOstParts.map { it.id }.filter { it != 0 }.toSet()
    existingOstParts.forEach { old ->
        if (old.id !in newOstPartIds) repository.db.ostPartDao().deleteOstPart(old)
    }
    updatedOstParts.forEach { repository.db.ostPartDao().insertOstPart(it) }
}
