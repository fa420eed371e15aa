/*
 * Starts the app's single activity: each onCreate, recreation included, calls Prefs.init and
 * RadioController.connect before setting the Compose content, which is BayMediaTheme around
 * AppShell. AppShell's fullscreen callback is the one place that shows or hides the system bars.
 */
package com.eltabex.baymedia

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.eltabex.baymedia.data.Prefs
import com.eltabex.baymedia.playback.RadioController
import com.eltabex.baymedia.ui.AppShell
import com.eltabex.baymedia.ui.theme.BayMediaTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Prefs.init(this)
        RadioController.connect(this)
        setContent {
            BayMediaTheme {
                // Each change sets the swipe behavior again, so in fullscreen a swipe brings the
                // status and navigation bars back only briefly. Leaving fullscreen shows them for
                // good.
                AppShell(onFullscreenChange = { full ->
                    val bars = WindowCompat.getInsetsController(window, window.decorView)
                    bars.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                    if (full) bars.hide(WindowInsetsCompat.Type.systemBars()) else bars.show(WindowInsetsCompat.Type.systemBars())
                })
            }
        }
    }
}
