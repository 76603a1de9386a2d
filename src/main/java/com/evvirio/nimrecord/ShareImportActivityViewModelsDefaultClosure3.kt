/*
 * Supplies CreationExtras for view model creation.
 */
package com.evvirio.nimrecord

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

        class ShareImportActivityViewModelsDefaultClosure3(private val extrasProducer: (() -> CreationExtras)?, private val activity: ComponentActivity) : Function0<CreationExtras> {
            /**
             * The activity's defaults apply only when no producer is given, since the producer's
             * result is never null.
             */
            override fun invoke() = extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
        }
