/*
 * Builds ShopModel lazily on first access and calls Notify.channels on create.
 */
package space.mana.smartbag

import android.app.Application

class SmartBagApp : Application() {
    val shop by lazy { ShopModel(this) }
    override fun onCreate() {
        super.onCreate()
        Notify.channels(this)
    }
}
