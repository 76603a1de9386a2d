package com.evvirio.nimrecord.utils

import android.os.Build

/**
 * Сведения об устройстве. [isVivo] принимает производителя параметром,
 * по умолчанию — [Build.MANUFACTURER].
 */
object DeviceInfo {

  /**
   * `true`, если производитель — vivo (без учёта регистра).
   */
  fun isVivo(manufacturer: String = Build.MANUFACTURER): Boolean =
    manufacturer.equals("vivo", ignoreCase = true)
}
