/*
 * Names a characteristic by its service UUID and its own UUID.
 */
package com.assaabloy.mobilekeys.api.ble.util

import java.util.UUID

data class UuidPair(val serviceUuid: UUID, val characteristicUuid: UUID)
