/*
 * Enumerates four network-approval outcomes: approved, missing Wi-Fi identity, unsupported, or
 * failed.
 */
package com.evvirio.nimrecord.server

enum class NetworkApproval {
  APPROVED,
  NO_WIFI_IDENTITY,
  UNSUPPORTED,
  FAILED,
}
