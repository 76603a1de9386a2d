/*
 * Supplies the activity's ViewModelStore, read at each call rather than captured when constructed.
 */
package com.evvirio.nimrecord

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

    class ShareImportActivityViewModelsDefaultClosure2(private val activity: ComponentActivity) : Function0<ViewModelStore> {
        override fun invoke() = activity.viewModelStore
    }
