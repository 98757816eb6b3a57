package app.zenmerex.android.ui.connect

import app.zenmerex.android.ble.PM5Connection

/** The devices the app talks to; for now the erg's connection. */
class DeviceRadios(val connection: PM5Connection)
