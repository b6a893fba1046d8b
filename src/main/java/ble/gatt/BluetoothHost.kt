package ble.gatt

import android.os.Handler
import android.os.Looper

/** The thread that Bluetooth's callbacks are handed to. */
class BluetoothHost(looper: Looper) : Handler(looper)
