package com.evvirio.nimrecord.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Folder
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.evvirio.nimrecord.R
import com.evvirio.nimrecord.data.StorageTarget
import com.evvirio.nimrecord.ui.common.CvCard
import com.evvirio.nimrecord.ui.common.M3DropdownField
import com.evvirio.nimrecord.ui.common.OptionItem

/** The wizard's storage step: where recordings go, the recording folder and, when Drive is used, the Drive folder. */
@Composable
fun StorageStep(
    storageTarget: StorageTarget,
    recordingFolderLabel: String?,
    driveFolderLabel: String?,
    usesDrive: Boolean,
    onStorageTargetChanged: (StorageTarget) -> Unit,
    onPickRecordingFolder: () -> Unit,
    onPickDriveFolder: () -> Unit,
) {
    val targetOptions = StorageTarget.entries.map { target ->
        val labelRes = when (target) {
            StorageTarget.LOCAL -> R.string.storage_target_local
            StorageTarget.DRIVE -> R.string.storage_target_drive
            StorageTarget.BOTH -> R.string.storage_target_both
        }
        OptionItem(target.key, stringResource(labelRes))
    }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        CvCard(contentPadding = PaddingValues(vertical = 8.dp)) {
            DropdownRow {
                M3DropdownField(
                    label = stringResource(R.string.settings_storage_target_label),
                    selected = targetOptions.firstOrNull { it.key == storageTarget.key } ?: targetOptions.first(),
                    options = targetOptions,
                    onSelected = { onStorageTargetChanged(StorageTarget.fromKey(it.key)) },
                )
            }
        }
        CvCard(contentPadding = PaddingValues(vertical = 8.dp)) {
            NavigationRow(
                icon = Icons.Filled.Folder,
                title = stringResource(R.string.settings_recording_folder_label),
                value = recordingFolderLabel ?: stringResource(R.string.settings_tap_to_select_folder),
                onClick = onPickRecordingFolder,
            )
            if (usesDrive) {
                NavigationRow(
                    icon = Icons.Filled.Cloud,
                    title = stringResource(R.string.settings_drive_folder_label),
                    value = driveFolderLabel ?: stringResource(R.string.settings_tap_to_select_folder),
                    onClick = onPickDriveFolder,
                    hint = stringResource(R.string.settings_drive_folder_desc),
                )
            }
        }
    }
}
