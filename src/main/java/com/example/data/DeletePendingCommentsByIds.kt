/*
 * Removes pending comments with the given ids through the repository's DAO.
 */
package com.example.data

suspend fun deletePendingCommentsByIds(ids: List<Int>, repository: Repository) {
    // An empty id list returns early without calling the DAO.
    if (ids.isEmpty()) {
        return
    }

    repository.pendingCommentDao.deletePendingCommentsByIds(ids)
}
