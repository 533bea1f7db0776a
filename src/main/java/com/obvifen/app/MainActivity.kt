package com.obvifen.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import com.obvifen.app.ui.ObvifenTheme

/**
 * Single hosting activity; shows the Compose [App].
 */
class MainActivity : ComponentActivity() {

    /**
     * viewModels keeps one instance across configuration changes such as rotation, so session
     * state survives activity recreation.
     */
    private val viewModel: AppViewModel by viewModels { AppViewModel.Factory(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            ObvifenTheme {
                // Fills the window with the theme background behind every screen.
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    App(viewModel = viewModel)
                }
            }
        }
    }
}
