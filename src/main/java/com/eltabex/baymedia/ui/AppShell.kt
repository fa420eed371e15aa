/*
 * Builds the app's top-level Compose shell: a Scaffold whose top and bottom bars depend on the
 * current navigation route, a NavHost that maps each route to its destination, and an about
 * dialog. The current back stack entry's route decides which bars show, which tab is highlighted
 * and whether fullscreen is switched off. RadioController's state feeds both the live indicator
 * and the mini player. The fullscreen flag and the directory search counter are state objects
 * passed into destinations that change them, and fullscreen changes are reported out through
 * onFullscreenChange.
 */
package com.eltabex.baymedia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.LiveTv
import androidx.compose.material.icons.outlined.Newspaper
import androidx.compose.material.icons.outlined.Radio
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.navArgument
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.eltabex.baymedia.BuildConfig
import com.eltabex.baymedia.playback.RadioController
import com.eltabex.baymedia.ui.components.BayBottomBar
import com.eltabex.baymedia.ui.components.BayTopBar
import com.eltabex.baymedia.ui.components.MiniPlayer
import com.eltabex.baymedia.ui.components.TabItem
import com.eltabex.baymedia.ui.radio.RadioScreen
import com.eltabex.baymedia.ui.theme.BM
import com.eltabex.baymedia.util.dial
import com.eltabex.baymedia.util.email
import com.eltabex.baymedia.util.openUrl

/**
 * List order is the bottom bar order, and membership here is what makes a route count as a tab
 * root for isTab.
 */
private val tabs = listOf(
    TabItem(Routes.HOME, "Home", Icons.Outlined.Home),
    TabItem(Routes.RADIO, "Radio", Icons.Outlined.Radio),
    TabItem(Routes.TV, "TV", Icons.Outlined.LiveTv),
    TabItem(Routes.NEWS, "News", Icons.Outlined.Newspaper),
    TabItem(Routes.DIRECTORY, "Directory", Icons.Outlined.Storefront)
)

/**
 * Pops back to the start destination while saving state, then restores the target's saved state,
 * so each tab keeps its own back stack. launchSingleTop stops a repeated tap from stacking a
 * second copy of the same tab.
 */
fun NavHostController.goTab(route: String) {
    navigate(route) {
        popUpTo(graph.findStartDestination().id) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}

@Composable
fun AppShell(onFullscreenChange: (Boolean) -> Unit) {
    val nav = rememberNavController()
    // Recomposes on every navigation. It is null until the first entry is emitted, so route can be
    // null.
    val back by nav.currentBackStackEntryAsState()
    val route = back?.destination?.route
    // Collection pauses while the lifecycle is below STARTED and resumes with the latest state.
    val radio by RadioController.state.collectAsStateWithLifecycle()

    // rememberSaveable keeps fullscreen across configuration changes; showAbout and the search
    // counter use plain remember and reset.
    val fullscreen = rememberSaveable { mutableStateOf(false) }
    val showAbout = remember { mutableStateOf(false) }
    // A counter rather than a flag, so each search tap on Directory is a new value (0 → 1 → 2)
    // even if the previous one was already handled; DirectoryDestination receives this same state
    // object.
    val directorySearchTick = remember { mutableIntStateOf(0) }

    // Also runs on first composition, so the caller receives the initial or restored value, not
    // only later changes.
    LaunchedEffect(fullscreen.value) { onFullscreenChange(fullscreen.value) }
    // Leave fullscreen TV if you navigate away. The route is null until the back stack emits (as on
    // recreation), which is no navigation.
    LaunchedEffect(route) { if (route != null && route != Routes.TV && fullscreen.value) fullscreen.value = false }

    // Search is treated like a tab root, so it gets both the top bar and the bottom tab bar.
    val isTab = tabs.any { it.route == route } || route == Routes.SEARCH
    // While on search, the News tab stays highlighted: SEARCH maps to NEWS, and every other route
    // passes through unchanged.
    val activeTab = if (route == Routes.SEARCH) Routes.NEWS else route

    Scaffold(
        topBar = {
            // Show the shell bar on the tab roots and search only
            if (isTab && !fullscreen.value) {
                // On Directory, search only bumps the counter and stays on the screen. Elsewhere
                // it opens the search route, and launchSingleTop avoids pushing a second search
                // screen.
                BayTopBar(
                    onSearch = {
                        if (route == Routes.DIRECTORY) directorySearchTick.value++
                        else nav.navigate(Routes.SEARCH) { launchSingleTop = true }
                    },
                    onAbout = { showAbout.value = true },
                    liveRadio = radio.isPlaying
                )
            }
        },
        bottomBar = {
            if (!fullscreen.value) {
                // Navigation bar padding is added here only when the tab bar is absent, so on
                // detail routes the mini player alone clears the system navigation bar.
                Column(Modifier.then(if (isTab) Modifier else Modifier.navigationBarsPadding())) {
                    // The Radio screen hides the mini player; every other route shows it,
                    // including the null route before the first back stack emission.
                    if (route != Routes.RADIO) {
                        MiniPlayer(
                            state = radio,
                            onOpen = { nav.goTab(Routes.RADIO) },
                            onToggle = { RadioController.toggle() }
                        )
                    }
                    // Tab taps go through goTab, so switching tabs restores each tab's saved
                    // stack.
                    if (isTab) BayBottomBar(tabs, activeTab) { nav.goTab(it.route) }
                }
            }
        },
        containerColor = BM.Background,
        contentWindowInsets = WindowInsets(0)
    ) { padding ->
        // Fullscreen TV drops the scaffold padding
        val inner = if (fullscreen.value) PaddingValues(0.dp) else padding

        // Padding applies to the whole host, so every destination is inset by the bars unless
        // fullscreen zeroes it.
        NavHost(nav, startDestination = Routes.HOME, modifier = Modifier.padding(inner)) {
            // Each XDestination call returns a function that is invoked at once with this
            // composable's scope and back stack entry.
            composable(Routes.HOME) { HomeDestination(nav)(this, it) }
            composable(Routes.RADIO) { RadioScreen() }
            // TV gets the fullscreen state object itself, so it can both read it and set it.
            composable(Routes.TV) { TvDestination(fullscreen, nav)(this, it) }
            composable(Routes.NEWS) { NewsDestination(nav)(this, it) }
            // The search route renders FullscreenNewsDestination rather than a separate search
            // screen.
            composable(Routes.SEARCH) { FullscreenNewsDestination(nav)(this, it) }
            composable(Routes.DIRECTORY) { DirectoryDestination(nav, directorySearchTick)(this, it) }
            // The id argument is typed as Int, so navigation parses it as an integer before the
            // destination reads it from the entry.
            composable(
                Routes.ARTICLE,
                arguments = listOf(navArgument("id") { type = NavType.IntType })
            ) { ArticleDestination(nav)(this, it) }
            composable(
                Routes.LISTING,
                arguments = listOf(navArgument("id") { type = NavType.IntType })
            ) { ListingDestination(nav)(this, it) }
        }
    }

    // Drawn after the Scaffold, over it. Because showAbout uses plain remember, an open dialog
    // closes after recreation.
    if (showAbout.value) aboutDialog(onDismiss = { showAbout.value = false })
}

/**
 * Close and an outside tap both dismiss. Website opens the site but leaves the dialog open.
 */
@Composable
private fun aboutDialog(onDismiss: () -> Unit) {
    // Context is captured here because the click lambdas below run outside composition and cannot
    // read LocalContext.
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text("Close")
            }
        },
        dismissButton = {
            TextButton(onClick = { openUrl(context, "https://media.example") }) {
                Text("Website")
            }
        },
        title = { Text("About") },
        text = {
            Column {
                Text(
                    "Northwind Media Center\n\n" +
                        "• Radio Bay Area — live 24/7\n" +
                        "• Northwind TV — live broadcast\n" +
                        "• Northwind News\n" +
                        "• Parthian City business directory",
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(Modifier.height(16.dp))
                Text("Contact us", color = BM.Ink, style = MaterialTheme.typography.titleSmall)
                Spacer(Modifier.height(6.dp))
                // The label shows the formatted number, while dial receives the compact form.
                contactRow(Icons.Outlined.Call, "+1 (555) 555-0100") {
                    dial(context, "+15555550100")
                }
                contactRow(Icons.Outlined.Email, "info@media.example") {
                    email(context, "info@media.example", "Message from the Northwind Media app")
                }
                Spacer(Modifier.height(12.dp))
                // VERSION_NAME comes from the generated BuildConfig, so it follows the build
                // configuration.
                Text(
                    "Version ${BuildConfig.VERSION_NAME}",
                    color = BM.Muted,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        },
        containerColor = BM.Surface
    )
}

/**
 * clip comes before clickable so the ripple follows the rounded corners, and padding comes after
 * it so the padded area is part of the touch target. The icon has a null description because the
 * text beside it carries the label.
 */
@Composable
private fun contactRow(icon: androidx.compose.ui.graphics.vector.ImageVector, text: String, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(BM.PrimaryTint),
            contentAlignment = Alignment.Center
        ) { Icon(icon, null, Modifier.size(18.dp), tint = BM.Primary) }
        Spacer(Modifier.width(12.dp))
        Text(text, color = BM.Primary, style = MaterialTheme.typography.labelLarge)
    }
}
