/*
 * Registers the staff bond heartbeat with its scheduler each time the process starts, before any
 * activity is created.
 */
package tr.valvavan.pos

import android.app.Application
import tr.valvavan.posbridge.StaffBondHeartbeatScheduler

class QuicklyApp : Application() {
    override fun onCreate() {
        super.onCreate()
        StaffBondHeartbeatScheduler.enqueue(this)
    }
}
