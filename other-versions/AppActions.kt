/*
 * Gathers account, card, bag, store, hardware and permission actions into one interface, on top of
 * ShopActions and HwActions. Every method has an empty default body. An implementation therefore
 * overrides only what it supports. Any call it leaves out does nothing and never invokes its done
 * callback.
 */
package space.mana.smartbag

interface AppActions : ShopActions, HwActions {
  /**
   * The callback gets a string and an account that may be null.
   */
  fun signUp(name: String, email: String, password: String, done: (String, AccountState?) -> Unit) {}
  fun signIn(email: String, password: String, done: (String, AccountState?) -> Unit) {}
  fun signOut(done: (String?) -> Unit) {}
  fun deleteAccount(password: String, done: (String?) -> Unit) {}
  fun addCard(c: NewCard, done: (String?) -> Unit) {}
  fun removeCard(id: Long, done: (String?) -> Unit) {}
  fun setDefaultCard(id: Long, done: (String?) -> Unit) {}
  fun renameBag(id: Long, name: String, done: (String?) -> Unit) {}
  fun unpairBag(id: Long, done: (String?) -> Unit) {}
  fun setBudget(cents: Int, done: (String?) -> Unit) {}
  /**
   * Takes no callback and returns nothing, so callers get no direct result.
   */
  fun consumeOpenReceipt() {}
  fun loadTrips() {}
  fun storeProducts(done: (List<Recommendation>, String?) -> Unit) {}

  // Hardware actions.
  fun openHardware() {}
  fun startPairing() {}
  fun endPairing() {}
  fun relabel(from: String, to: String, done: (String?) -> Unit) {}
  fun probe(b: FoundBag) {}
  fun confirmProbe() {}
  fun rejectProbe() {}
  fun sendTest(done: (String?) -> Unit) {}
  fun pair(bleName: String, name: String, done: (String?) -> Unit) {}
  fun pairDemo(done: (String?) -> Unit) {}

  fun askPermissions() {}
  fun bluetoothOn() {}
  fun allowNotifications() {}
  fun allowBackground() {}
  fun appSettings() {}
  fun openNotifications() {}
  /**
   * Switches one notification kind on or off.
   */
  fun setNotif(k: NotifKind, on: Boolean) {}
}
