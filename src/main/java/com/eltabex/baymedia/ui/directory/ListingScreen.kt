/*
 * Shows one directory entry by id: the screen seeds its state from the repository cache, then
 * fetches the full record unless the cached copy is already enriched. The result drives three
 * states: a loading box, an error with retry, or the scrolling body. ListingBody lays out the hero
 * image, title block, rating, categories, action buttons, contact card and about text, and shows
 * each section only when its fields are present. InfoRow draws each tappable line of the contact
 * card. Favorites come from a Prefs flow, so the heart icon follows toggles, and a retry bumps
 * attempt to relaunch the load.
 */
package com.eltabex.baymedia.ui.directory

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.Directions
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.OpenInBrowser
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.eltabex.baymedia.data.DirectoryRepository
import com.eltabex.baymedia.data.Listing
import com.eltabex.baymedia.data.Prefs
import com.eltabex.baymedia.ui.components.BMCard
import com.eltabex.baymedia.ui.components.BackTopBar
import com.eltabex.baymedia.ui.components.ContentText
import com.eltabex.baymedia.ui.components.ErrorState
import com.eltabex.baymedia.ui.components.LoadingBox
import com.eltabex.baymedia.ui.components.Pill
import com.eltabex.baymedia.ui.components.PrimaryButton
import com.eltabex.baymedia.ui.components.RatingLine
import com.eltabex.baymedia.ui.components.RemoteImage
import com.eltabex.baymedia.ui.components.SecondaryButton
import com.eltabex.baymedia.ui.theme.BM
import com.eltabex.baymedia.ui.theme.ContentFont
import com.eltabex.baymedia.util.dial
import com.eltabex.baymedia.util.email
import com.eltabex.baymedia.util.openMap
import com.eltabex.baymedia.util.openUrl
import com.eltabex.baymedia.util.shareText
import com.eltabex.baymedia.util.stripHtml

@Composable
fun ListingScreen(id: Int, onBack: () -> Unit) {
    val context = LocalContext.current
    // The state is seeded from the cache, so an entry seen before renders at once while the full
    // fetch runs in the effect below.
    var listing by remember { mutableStateOf(DirectoryRepository.cached(id)) }
    var failed by remember { mutableStateOf(false) }
    // This is a retry counter. It is a key of the LaunchedEffect, so incrementing it cancels and
    // restarts the load.
    var attempt by remember { mutableIntStateOf(0) }
    // The favorites set is collected with lifecycle awareness. The membership check in the top bar
    // recomposes whenever Prefs emits a new set.
    val favorites by Prefs.favorites.collectAsStateWithLifecycle()

    // The effect is keyed on id and attempt, so it runs on first composition, when the id changes,
    // and on every retry.
    LaunchedEffect(id, attempt) {
        // A cached entry that is already enriched needs no refetch.
        if (listing?.enriched == true) return@LaunchedEffect
        // Clearing the flag first means a retry with no data shows LoadingBox instead of the old
        // error while the fetch is in flight.
        failed = false
        // runCatching turns any thrown exception into null, so a network error and a missing
        // result are handled the same way.
        val full = runCatching { DirectoryRepository.listing(id) }.getOrNull()
        // A failed fetch never overwrites an existing cached listing with null.
        if (full != null) listing = full
        // The screen fails only when there is nothing to show. For example, if a cached entry
        // exists and the fetch throws, failed stays false and the cached data keeps rendering.
        failed = listing == null
    }

    Column(Modifier.fillMaxSize()) {
        BackTopBar("Northgate Guide", onBack) {
            // Favorite and share actions appear only once some listing, cached or fetched, is
            // available.
            listing?.let { l ->
                val fav = l.id in favorites
                // The icon, description and tint are all derived from the collected favorites set,
                // not from local state. The toggle therefore shows up only after Prefs emits.
                IconButton(onClick = { Prefs.toggleFavorite(l.id) }) {
                    Icon(
                        if (fav) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
                        if (fav) "Remove favorite" else "Save",
                        tint = if (fav) BM.Primary else BM.Ink,
                    )
                }
                // The shared body is the title and the link on two lines, with the title also
                // passed as the subject.
                IconButton(onClick = { shareText(context, l.title, "${l.title}\n${l.link}") }) {
                    Icon(Icons.Outlined.Share, "Share")
                }
            }
        }
        when (val l = listing) {
            // With no listing, the error state's retry increments attempt to relaunch the effect.
            // Otherwise the loading box stays until data or failure arrives.
            null -> if (failed) ErrorState("Couldn't open this business.", { attempt++ }) else LoadingBox()
            else -> ListingBody(l)
        }
    }
}

@Composable
private fun ListingBody(l: Listing) {
    val context = LocalContext.current
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(bottom = 24.dp),
    ) {
        // The hero prefers imageUrl and falls back to logoUrl, with a storefront icon as the
        // placeholder.
        RemoteImage(
            url = l.imageUrl ?: l.logoUrl,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f),
            placeholder = Icons.Outlined.Storefront,
        )

        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The small logo appears only when both images exist. When only a logo exists it
                // is already the hero, so it is not repeated here.
                if (l.logoUrl != null && l.imageUrl != null) {
                    RemoteImage(
                        l.logoUrl,
                        Modifier
                            .size(52.dp)
                            .clip(RoundedCornerShape(12.dp)),
                    )
                    Spacer(Modifier.width(12.dp))
                }
                // Weight 1f lets the text column take whatever width the optional logo leaves.
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Weighting the title inside the row keeps room at the end for the
                        // verified badge, and long titles wrap up to three lines instead of
                        // pushing it off.
                        ContentText(
                            l.title,
                            Modifier.weight(1f),
                            style = MaterialTheme.typography.headlineSmall,
                            fontWeight = FontWeight.Bold,
                            maxLines = 3,
                        )
                        if (l.verified) {
                            Spacer(Modifier.width(6.dp))
                            Icon(
                                Icons.Filled.Verified,
                                "Verified",
                                tint = BM.Lime,
                                modifier = Modifier.size(20.dp),
                            )
                        }
                    }
                    l.tagline?.let {
                        ContentText(
                            it,
                            style = MaterialTheme.typography.bodyMedium,
                            color = BM.Muted,
                            maxLines = 2,
                        )
                    }
                }
            }

            Spacer(Modifier.height(8.dp))
            // The rating line is always drawn, whatever values rating and reviews hold.
            RatingLine(l.rating, l.reviews)

            if (l.categories.isNotEmpty()) {
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // At most three categories are shown, in a single non-wrapping row.
                    l.categories.take(3).forEach { c ->
                        Pill(c, textStyle = MaterialTheme.typography.labelMedium.copy(fontFamily = ContentFont))
                    }
                }
            }

            Spacer(Modifier.height(16.dp))
            // Each present button gets weight 1f, so they split the width equally. With only Call
            // and Website present, each takes half.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (l.phone != null) {
                    PrimaryButton(
                        "Call",
                        icon = Icons.Outlined.Call,
                        onClick = { dial(context, l.phone) },
                        modifier = Modifier.weight(1f),
                    )
                }
                // Route is offered when either coordinates or an address exist. Only lat is
                // checked, and lng is passed through as it is.
                if (l.lat != null || l.address != null) {
                    SecondaryButton(
                        "Route",
                        icon = Icons.Outlined.Directions,
                        onClick = { openMap(context, l.lat, l.lng, l.title, l.address) },
                        modifier = Modifier.weight(1f),
                    )
                }
                if (l.website != null) {
                    SecondaryButton(
                        "Website",
                        icon = Icons.Outlined.Language,
                        onClick = { openUrl(context, l.website) },
                        modifier = Modifier.weight(1f),
                    )
                }
            }

            Spacer(Modifier.height(16.dp))
            BMCard(Modifier.fillMaxWidth()) {
                Column {
                    // The card rows follow a fixed order and each is optional except the final
                    // full-listing row.
                    l.address?.let {
                        InfoRow(
                            Icons.Outlined.LocationOn,
                            "Address",
                            it,
                            onClick = { openMap(context, l.lat, l.lng, l.title, it) },
                        )
                    }
                    l.phone?.let {
                        InfoRow(Icons.Outlined.Call, "Phone", it, onClick = { dial(context, it) })
                    }
                    l.website?.let {
                        InfoRow(
                            Icons.Outlined.Language,
                            "Website",
                            it.removePrefix("https://").removePrefix("http://").trimEnd('/'),
                            onClick = { openUrl(context, it) },
                        )
                    }
                    l.email?.let {
                        InfoRow(Icons.Outlined.Email, "Email", it, onClick = { email(context, it) })
                    }
                    // This row is always last, so its divider is turned off to avoid a line at the
                    // card's bottom edge.
                    InfoRow(
                        Icons.Outlined.OpenInBrowser,
                        "Full listing",
                        "View on northgateguide.example",
                        divider = false,
                        onClick = { openUrl(context, l.link) },
                    )
                }
            }

            // Stripped HTML content is preferred, and the excerpt is used when that strips to
            // blank. If both are blank, the whole About section is skipped.
            val about = stripHtml(l.contentHtml).ifBlank { l.excerpt }
            if (about.isNotBlank()) {
                Spacer(Modifier.height(20.dp))
                Text("About", color = BM.Ink, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(6.dp))
                ContentText(
                    about,
                    style = MaterialTheme.typography.bodyMedium.copy(lineHeight = MaterialTheme.typography.bodyLarge.lineHeight),
                    color = BM.Ink,
                )
            }
        }
    }
}

/**
 * InfoRow draws one contact line: a tinted circular icon, a muted label above a value of up to two
 * lines, and an optional inset divider.
 */
@Composable
private fun InfoRow(
    icon: ImageVector,
    label: String,
    value: String,
    divider: Boolean = true,
    onClick: () -> Unit,
) {
    Column {
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(BM.PrimaryTint),
                contentAlignment = Alignment.Center,
            ) {
                // The icon has no content description because the label text beside it already
                // names the row.
                Icon(icon, null, tint = BM.Primary, modifier = Modifier.size(18.dp))
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(label, color = BM.Muted, style = MaterialTheme.typography.labelMedium)
                ContentText(value, style = MaterialTheme.typography.bodyMedium, maxLines = 2)
            }
        }
        // The 64dp inset equals 16dp row padding plus the 36dp icon circle plus the 12dp spacer,
        // so the divider lines up with the text column.
        if (divider) HorizontalDivider(Modifier.padding(start = 64.dp), color = BM.Divider)
    }
}
