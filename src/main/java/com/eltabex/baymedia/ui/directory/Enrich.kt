package com.eltabex.baymedia.ui.directory

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.eltabex.baymedia.data.DirectoryRepository
import com.eltabex.baymedia.data.Listing

/**
 * Observes the shared repository for the enriched copy of a Listing and
 * starts on-demand enrichment if it hasn't run yet.
 */
@Composable
fun rememberEnriched(l: Listing): Listing {
    val enriched by DirectoryRepository.enriched.collectAsStateWithLifecycle()
    // Keyed on id and enriched, so the effect restarts for a new listing; listings already
    // enriched never trigger a fetch.
    LaunchedEffect(l.id, l.enriched) {
        if (!l.enriched) DirectoryRepository.enrich(l)
    }
    // Returns the passed listing until the repository holds an entry for its id.
    return enriched[l.id] ?: l
}
