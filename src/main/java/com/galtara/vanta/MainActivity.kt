package com.galtara.vanta

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.galtara.vanta.welcome.WelcomeFlow

/** The launcher activity: the first-launch welcome flow, which finishes it on its last step. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { WelcomeFlow(onFinish = ::finish) }
    }
}
