package com.ralnomex.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.ralnomex.app.ui.MainScreen
import com.ralnomex.app.ui.RalnoMexTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { RalnoMexTheme { MainScreen() } }
    }
}
