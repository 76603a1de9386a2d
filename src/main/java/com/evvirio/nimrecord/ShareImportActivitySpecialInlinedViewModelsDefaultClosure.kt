package com.evvirio.nimrecord

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

        class ShareImportActivitySpecialInlinedViewModelsDefaultClosure(private val activity: ComponentActivity) : Function0<ViewModelProvider.Factory> {
            override fun invoke(): ViewModelProvider.Factory {
                return activity.defaultViewModelProviderFactory
            }
        }
