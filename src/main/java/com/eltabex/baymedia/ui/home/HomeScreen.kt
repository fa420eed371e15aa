/*
 * Builds the home screen as a single vertical LazyColumn: a heading, four shortcut tiles, a radio
 * card with a TV teaser, news headlines, directory listings and a services section. Content comes
 * from two flows: the screen's own HomeViewModel state, which holds news, listings and their
 * loading and error flags, and the shared RadioController state. Both are collected with
 * collectAsStateWithLifecycle, so collection pauses while the lifecycle is below STARTED. The
 * screen never navigates itself. Every tap goes to one of the callbacks passed in, and article and
 * listing taps pass the tapped item's id.
 */
package com.eltabex.baymedia.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.eltabex.baymedia.playback.RadioController
import com.eltabex.baymedia.ui.components.BMCard
import com.eltabex.baymedia.ui.components.IconTile
import com.eltabex.baymedia.ui.components.LiveBadge
import com.eltabex.baymedia.ui.components.Pill
import com.eltabex.baymedia.ui.theme.BM

/**
 * Each tap target calls a caller-supplied lambda. The two Int callbacks receive the id of the
 * tapped article or listing. The default vm comes from viewModel(), so it is scoped to the nearest
 * ViewModelStoreOwner rather than created on every recomposition.
 */
@Composable
fun HomeScreen(
    onOpenRadio: () -> Unit,
    onOpenTv: () -> Unit,
    onOpenNews: () -> Unit,
    onOpenDirectory: () -> Unit,
    onOpenArticle: (Int) -> Unit,
    onOpenListing: (Int) -> Unit,
    vm: HomeViewModel = viewModel(),
) {
    val state by vm.state.collectAsStateWithLifecycle()
    // The State object is kept unwrapped so it can be handed to HomeScreenRadioContent as is. The
    // delegated radio below reads the same State for local checks.
    val radioState = RadioController.state.collectAsStateWithLifecycle()
    val radio by radioState

    // Re-fetch the liked state once when the home screen enters composition.
    LaunchedEffect(Unit) { RadioController.refreshLikes() }

    // Each item block is one lazy slot. Blocks that hold several rows, such as news, compose all
    // of those rows together whenever the block is on screen.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 24.dp),
    ) {
        item {
            Text(
                "Home",
                modifier = Modifier.padding(16.dp),
                color = BM.Ink,
                style = MaterialTheme.typography.headlineSmall,
            )
        }
        // The tiles form a 2×2 grid. Each Row gives both tiles weight 1, so each takes half of the
        // row width left after the 12.dp spacer.
        item {
            Column(Modifier.padding(horizontal = 16.dp)) {
                Row {
                    // Only the Radio tile passes true for limeBadge. The other three use the
                    // primary tint colours.
                    ServiceTile(Icons.Filled.PlayArrow, "Radio", "Listen live", "LIVE", true, Modifier.weight(1f), onOpenRadio)
                    Spacer(Modifier.width(12.dp))
                    ServiceTile(Icons.Filled.Star, "TV", "Watch live", "LIVE", false, Modifier.weight(1f), onOpenTv)
                }
                Spacer(Modifier.height(12.dp))
                Row {
                    ServiceTile(Icons.Filled.Info, "News", "Latest stories", "NEW", false, Modifier.weight(1f), onOpenNews)
                    Spacer(Modifier.width(12.dp))
                    ServiceTile(Icons.Filled.LocationOn, "Directory", "Local businesses", "LOCAL", false, Modifier.weight(1f), onOpenDirectory)
                }
            }
        }
        item {
            Column {
                BMCard(
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp).fillMaxWidth(),
                    onClick = onOpenRadio,
                ) {
                    // Reading radio.isPlaying here makes this composable recompose whenever the
                    // shared radio state's playing flag changes.
                    Text(
                        if (radio.isPlaying) "Now playing" else "Listen to the radio",
                        modifier = Modifier.padding(14.dp),
                        color = BM.Ink,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    // The State object is passed in, and the composable this returns is invoked at
                    // once, inside the card's content.
                    HomeScreenRadioContent(radioState)()
                }
                // TvTeaser brings its own horizontal padding, so it lines up with the radio card
                // above it.
                TvTeaser(onClick = onOpenTv)
            }
        }
        item {
            Column {
                Row(
                    Modifier.fillMaxWidth().padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("News", Modifier.weight(1f), color = BM.Ink, style = MaterialTheme.typography.titleMedium)
                    // This is a separate clickable next to the title, so only the "See all" text
                    // opens the news screen, not the whole header row.
                    Text(
                        "See all",
                        Modifier.clickable(onClick = onOpenNews),
                        color = BM.Primary,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
                // All titles in state.news render inside this single item with forEach, not as
                // separate lazy items. An empty list leaves only the header.
                state.news.forEach { article ->
                    Text(
                        article.title,
                        Modifier
                            .fillMaxWidth()
                            .clickable { onOpenArticle(article.id) }
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                        color = BM.Ink,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
        item {
            Row(
                Modifier.fillMaxWidth().padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Directory", Modifier.weight(1f), color = BM.Ink, style = MaterialTheme.typography.titleMedium)
                Text(
                    "See all",
                    Modifier.clickable(onClick = onOpenDirectory),
                    color = BM.Primary,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }

        when {
            // The loading text shows only when nothing has loaded yet. If listings already exist
            // and a reload is in progress, this branch is skipped and the existing list, or the
            // error, is shown instead.
            state.listingsLoading && state.listings.isEmpty() -> {
                item {
                    Text(
                        "Loading listings\u2026",
                        Modifier.padding(16.dp),
                        color = BM.Muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // The error is checked before the list, so an error hides any listings already held.
            // For example, listingsError = true with three stored listings shows only the error
            // message and Retry.
            state.listingsError -> {
                item {
                    Column(Modifier.padding(16.dp)) {
                        Text(
                            "Couldn't load listings",
                            color = BM.Muted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // Retry calls vm.load(). The branch shown next depends on the flags that
                        // load leaves in state.
                        Text(
                            "Retry",
                            Modifier.clickable { vm.load() },
                            color = BM.Primary,
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                }
            }
            else -> {
                // The "l" prefix keeps these keys distinct from any other string keys in this
                // LazyColumn. LazyColumn requires unique keys, so each listing id must appear only
                // once in state.listings.
                items(state.listings, key = { "l${it.id}" }) { listing ->
                    BMCard(
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp).fillMaxWidth(),
                        onClick = { onOpenListing(listing.id) },
                    ) {
                        Text(
                            listing.title,
                            Modifier.padding(14.dp),
                            color = BM.Ink,
                            style = MaterialTheme.typography.titleSmall,
                        )
                    }
                }
            }
        }

        // The services section is always shown, whatever the listings state.
        item { ServicesSection(Modifier.padding(top = 16.dp)) }
        // This spacer adds to the 24.dp bottom content padding, leaving extra room after the last
        // section.
        item { Spacer(Modifier.height(8.dp)) }
    }
}

/**
 * modifier must be supplied by the caller because Modifier.weight is only available inside a
 * RowScope, and this function is not a Row extension. limeBadge switches the icon background, pill
 * background, pill text colour and pill's last argument together.
 */
@Composable
private fun ServiceTile(
    icon: ImageVector,
    title: String,
    subtitle: String,
    badge: String,
    limeBadge: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    BMCard(modifier = modifier, onClick = onClick) {
        Column(Modifier.padding(14.dp)) {
            Row {
                // The arguments are passed by position: the icon, an empty Modifier, a 44.dp size,
                // a background tint chosen by limeBadge, and BM.Primary.
                IconTile(
                    icon,
                    Modifier,
                    44.dp,
                    if (limeBadge) BM.LimeTint else BM.PrimaryTint,
                    BM.Primary,
                )
                // This weighted spacer takes up all free width, which pushes the pill to the
                // tile's right edge.
                Spacer(Modifier.weight(1f))
                // The last argument is BM.Lime for lime tiles and null otherwise, so non-lime
                // pills get no value in that slot.
                Pill(
                    badge,
                    Modifier,
                    if (limeBadge) BM.LimeTint else BM.PrimaryTint,
                    if (limeBadge) BM.LimeText else BM.Ink,
                    if (limeBadge) BM.Lime else null,
                )
            }
            Spacer(Modifier.height(18.dp))
            // maxLines = 1 keeps every tile the same height, even when a title or subtitle is
            // long.
            Text(title, color = BM.Ink, maxLines = 1, style = MaterialTheme.typography.titleSmall)
            Text(subtitle, color = BM.Muted, maxLines = 1, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Draws a wide banner with a live badge, a centred play circle and the channel name, followed by a
 * caption row. Taps on the card and on the "Watch Live" row both call the same onClick.
 */
@Composable
private fun TvTeaser(onClick: () -> Unit) {
    BMCard(
        modifier = Modifier.padding(horizontal = 16.dp).fillMaxWidth(),
        onClick = onClick,
    ) {
        Column {
            // aspectRatio(2f) sets the height to half the width, so a 360.dp-wide card gets a
            // 180.dp-tall banner. linearGradient with no offsets runs from the top-left to the
            // bottom-right of the box.
            Box(
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(2f)
                    .background(
                        Brush.linearGradient(
                            listOf(BM.PrimaryDark, BM.Primary, Color(0xFF1B6E5A)),
                        ),
                    ),
            ) {
                // Box children are drawn in order, so the badge, the play circle and the bottom
                // title all appear above the gradient background.
                LiveBadge(Modifier.padding(12.dp).align(Alignment.TopStart), "LIVE TV")
                // The white circle is 60.dp with a 34.dp icon centred inside it, leaving 13.dp of
                // margin on each side.
                Box(
                    Modifier
                        .align(Alignment.Center)
                        .size(60.dp)
                        .clip(CircleShape)
                        .background(Color.White.copy(alpha = 0.9f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Filled.PlayArrow,
                        contentDescription = "Watch",
                        modifier = Modifier.size(34.dp),
                        tint = BM.Primary,
                    )
                }
                // The name is placed at the bottom-left corner, and the padding is applied after
                // alignment, so the text sits 14.dp in from that corner.
                Text(
                    "HARBOR LIGHT TV",
                    modifier = Modifier.align(Alignment.BottomStart).padding(14.dp),
                    color = Color.White.copy(alpha = 0.9f),
                    style = MaterialTheme.typography.headlineSmall,
                )
            }
            Row(
                Modifier.padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text("HARBOR LIGHT TV", color = BM.LimeText, style = MaterialTheme.typography.labelSmall)
                    Text("Live broadcast from the studio", color = BM.Ink, style = MaterialTheme.typography.titleSmall)
                }
                // This row has its own clickable, which takes taps here before the surrounding
                // card does. Both call the same onClick, so the result is the same.
                Row(
                    Modifier.clickable(onClick = onClick),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Watch Live", color = BM.Primary, style = MaterialTheme.typography.labelLarge)
                    Spacer(Modifier.width(4.dp))
                    // contentDescription is null because the "Watch Live" text next to the arrow
                    // already describes the action.
                    Icon(
                        Icons.AutoMirrored.Filled.ArrowForward,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = BM.Primary,
                    )
                }
            }
        }
    }
}
