/*
 * Turns each file result into a UI action for one education item.
 */
package com.calvirio.home

import com.calvirio.network.calendar.TodoItem
import com.calvirio.utils.DialogHelper
import com.calvirio.utils.EpubHelper
import com.calvirio.utils.FileCacheError
import com.calvirio.utils.FileResult
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects [FileResult]s and opens the EPUB with [EpubHelper.open] on success,
 * showing the matching dialog otherwise.
 */
public class GetFileCollector(
    private val fragment: TabHomeFragment,
    private val item: TodoItem
) : FlowCollector<FileResult> {

    override suspend fun emit(value: FileResult) {
        when (value) {
            is FileResult.Success -> {
                // Completion is posted before the open attempt, so it stands even when
                // EpubHelper.open fails.
                fragment.educationPostedAsCompleted(item)
                if (!EpubHelper.open(value.path)) {
                    DialogHelper.systemIssueDialog(fragment.activity)
                }
            }
            // A timeout shows the timeout dialog without posting completion.
            FileCacheError.Timeout -> DialogHelper.timeOutDialog(fragment.requireActivity())
            // This error goes to noEpubFound instead of opening a file or posting completion.
            FileCacheError.GenericVideoError -> fragment.noEpubFound(item)
            else -> fragment.educationPostedAsCompleted(item)
        }
    }
}
