/*
 * Works out, once per refreshKey value, which recording settings are still missing. It reads the
 * saved preferences, passes the folder's tree document ID, codec and storage target to
 * HonorDialerSetup.missing, and turns each reported gap into a readable section ▸ row label. These
 * labels fill the fixed hint and either an error-coloured list or a ready message.
 */
package com.evvirio.nimrecord.ui.common

import android.provider.DocumentsContract
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.evvirio.nimrecord.R
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.utils.HonorDialerSetup

/**
 * Shows the Honor-dialer setup hint and, based on this app's local settings, either a ready
 * message or the settings that still need changing. The check is re-run when [refreshKey] changes.
 */
@Composable
fun HonorDialerHint(refreshKey: Any? = null, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Keyed on refreshKey, so preferences are read on first composition and again only when the
    // caller passes a new key; settings changed elsewhere stay unseen until then.
    val missing = remember(refreshKey) {
        val prefs = AppPreferences(context)
        val treeDocId = prefs.recordingFolderUri?.let {
            // getTreeDocumentId throws for a URI that is not a document tree; runCatching turns
            // that into null, so an unusable URI and an unset folder both pass null.
            runCatching { DocumentsContract.getTreeDocumentId(it) }.getOrNull()
        }
        HonorDialerSetup.missing(
            treeDocumentId = treeDocId,
            codecKey = prefs.audioCodec,
            target = prefs.storageTarget
        )
    }
    val folderPath = settingPath(R.string.settings_section_storage, R.string.settings_recording_folder_label)
    val codecPath = settingPath(R.string.settings_section_audio, R.string.settings_audio_codec)
    val targetPath = settingPath(R.string.settings_section_storage, R.string.settings_storage_target_label)
    // The when has no else and must cover every Missing constant, so a new constant needs a label
    // here; list order follows what missing returns.
    val missingPaths = missing.map {
        when (it) {
            HonorDialerSetup.Missing.FOLDER -> folderPath
            HonorDialerSetup.Missing.CODEC -> codecPath
            HonorDialerSetup.Missing.STORAGE_TARGET -> targetPath
        }
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = stringResource(R.string.honor_dialer_hint, "/storage/emulated/0/Sounds/CallRecord", folderPath, codecPath),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        // For example, FOLDER and CODEC missing gives the folder and codec paths joined by "; ".
        if (missingPaths.isEmpty()) {
            Text(
                text = stringResource(R.string.honor_dialer_ready),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodySmall
            )
        } else {
            Text(
                text = stringResource(R.string.honor_dialer_missing, missingPaths.joinToString("; ")),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

@Composable
private fun settingPath(sectionRes: Int, rowRes: Int): String =
    stringResource(sectionRes) + " ▸ " + stringResource(rowRes)
