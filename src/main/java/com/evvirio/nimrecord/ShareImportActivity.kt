package com.evvirio.nimrecord

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.core.content.IntentCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.compose.LifecycleEventEffect
import com.evvirio.nimrecord.system.AppLock
import com.evvirio.nimrecord.ui.screens.ShareImportLocked
import com.evvirio.nimrecord.ui.screens.ShareImportScreen
import com.evvirio.nimrecord.ui.theme.CallVaultTheme
import com.evvirio.nimrecord.ui.viewmodels.ShareImportViewModel

/** Receives an audio file shared from another app (a SEND of audio) and hands it to [ShareImportViewModel]. */
class ShareImportActivity : AppCompatActivity() {

    internal val viewModel: ShareImportViewModel by ViewModelLazy(
        ShareImportViewModel::class,
        ShareImportActivityViewModelsDefaultClosure2(this),
        ShareImportActivityViewModelsDefaultClosure(this),
        ShareImportActivityViewModelsDefaultClosure3(null, this),
    )

    private var unlocked by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        unlocked = !AppLock.isEnabled(this)
        val action = intent.action
        val source = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
        setContent {
            CallVaultTheme {
                if (unlocked) {
                    LaunchedEffect(Unit, block = ShareImportActivityOnCreateClosure1x1x1x1(this, action, source))
                    val state by viewModel.state.collectAsState()
                    ShareImportScreen(
                        state = state,
                        onChoose = remember { ShareImportActivityOnCreateClosure1x1x2x1(viewModel) },
                        onLanguageChosen = remember { ShareImportActivityOnCreateClosure1x1x3x1(viewModel) },
                        onConfirm = remember { ShareImportActivityOnCreateClosure1x1x4x1(viewModel) },
                        onDecline = remember { ShareImportActivityOnCreateClosure1x1x5x1(viewModel) },
                        onClose = ::finish,
                    )
                } else {
                    // Asked each time the screen comes up locked, and again from its button.
                    LifecycleEventEffect(Lifecycle.Event.ON_START, onEvent = remember { ShareImportActivityOnCreateClosure1x3x1(this) })
                    ShareImportLocked(onUnlock = remember { ShareImportActivityOnCreateClosure1x2x1(this) })
                }
            }
        }
    }

    internal fun promptForUnlock() = AppLock.prompt(this) { unlocked = true }
}
