/*
 * Renders the header and action row for a live TV channel's details view: a label with a live
 * badge, the channel title, an airing note, an official-stream tag, then three buttons. All text
 * is fixed. The only inputs are three callbacks, each passed unchanged to one button, so the
 * caller decides what share, website and full screen do.
 */
package com.eltabex.baymedia.ui.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.outlined.OpenInBrowser
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.eltabex.baymedia.ui.components.LiveBadge
import com.eltabex.baymedia.ui.components.PrimaryButton
import com.eltabex.baymedia.ui.theme.BM

@Composable
fun TvDetailsActions(
    onShare: () -> Unit,
    onOpenWeb: () -> Unit,
    onFullscreen: () -> Unit,
) {
    Column(Modifier.padding(16.dp)) {
        // Weight 1f makes the label fill whatever width the badge leaves, which pushes the badge
        // to the right edge.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Live Broadcast",
                Modifier.weight(1f),
                color = BM.Muted,
                style = MaterialTheme.typography.labelLarge,
            )
            LiveBadge()
        }
        Spacer(Modifier.height(6.dp))
        Text("Harbor Light Channel", color = BM.Primary, style = MaterialTheme.typography.headlineSmall)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A null content description marks the icon as decorative, so accessibility services
            // read only the text beside it.
            Icon(Icons.Outlined.Schedule, null, Modifier.size(15.dp), tint = BM.Muted)
            Spacer(Modifier.width(4.dp))
            Text(
                "On air 24/7 \u2022 Persian-language TV",
                color = BM.Muted,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.Outlined.Verified,
                null,
                Modifier.size(16.dp),
                tint = BM.LimeText,
            )
            Spacer(Modifier.width(4.dp))
            Text(
                "Official stream",
                color = BM.LimeText,
                style = MaterialTheme.typography.labelLarge,
            )
        }

        Spacer(Modifier.height(14.dp))
        // Weights 1, 1 and 1.2 split the width left after the two 8dp gaps. For example, a 328dp
        // row shares 312dp as 97.5, 97.5 and 117dp, giving full screen the widest slot. Top
        // alignment keeps the button tops level if their heights differ.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            TvAction(Icons.Outlined.Share, "Share", Modifier.weight(1f), onShare)
            TvAction(Icons.Outlined.OpenInBrowser, "Website", Modifier.weight(1f), onOpenWeb)
            // Lime and Ink are passed by position, so they bind to whichever parameters follow
            // icon in PrimaryButton's signature.
            PrimaryButton(
                text = "Full screen",
                modifier = Modifier.weight(1.2f),
                icon = Icons.Filled.Fullscreen,
                BM.Lime,
                BM.Ink,
                onClick = onFullscreen,
            )
        }
    }
}
