/*
 * Supplies a view model factory by reading the activity's default factory at each call, not once
 * when this object is built.
 */
package com.evvirio.nimrecord

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

        class ShareImportActivityViewModelsDefaultClosure(private val activity: ComponentActivity) : Function0<ViewModelProvider.Factory> {
            override fun invoke(): ViewModelProvider.Factory {
                return activity.defaultViewModelProviderFactory
            }
        }
