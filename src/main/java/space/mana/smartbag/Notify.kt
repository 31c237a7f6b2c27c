/*
 * Builds and posts the app's notifications. There is one session notification under id ONGOING,
 * which status() replaces in place, and one payment notification under id PAID, built from a
 * Receipt. channels() has to run before posting, because on Android 8 and later a notification on
 * a channel that doesn't exist is not shown. Both kinds open MainActivity through the same
 * PendingIntent.
 */
package space.mana.smartbag

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/**
 * Two notification channels: a low-importance ongoing one that's only ever updated
 * (never re-alerts), and a high-importance one for finished payments.
 */
object Notify {
    private const val CH_SESSION = "session"
    private const val CH_PAID = "paid"
    /**
     * Public, unlike PAID, so other code can post or replace the session notification under this
     * same id.
     */
    const val ONGOING = 1
    private const val PAID = 2

    fun channels(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CH_SESSION, "Shopping session", NotificationManager.IMPORTANCE_LOW)
        )
        nm.createNotificationChannel(
            NotificationChannel(CH_PAID, "Payments", NotificationManager.IMPORTANCE_HIGH)
        )
    }

    /**
     * The same request code and intent every time give one shared PendingIntent, which
     * FLAG_UPDATE_CURRENT refreshes. SINGLE_TOP reuses a MainActivity already on top instead of
     * stacking another one.
     */
    private fun open(ctx: Context): PendingIntent = PendingIntent.getActivity(
        ctx, 0,
        Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    private fun builder(ctx: Context, ch: String) = Notification.Builder(ctx, ch)

    fun ongoing(ctx: Context, text: String): Notification =
        builder(ctx, CH_SESSION)
            .setSmallIcon(R.drawable.ic_stat_bag)
            .setContentTitle("SmartBag")
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(open(ctx))
            .build()

    fun status(ctx: Context, text: String) {
        // Failures to post the status are ignored.
        try { ctx.getSystemService(NotificationManager::class.java).notify(ONGOING, ongoing(ctx, text)) }
        catch (_: Exception) {}
    }

    fun paid(ctx: Context, r: Receipt) {
        // Any status other than "paid" is shown as an amount due.
        val title =
            if (r.status == "paid") "Paid ${money(r.total)} at ${r.storeName}"
            else "${money(r.total)} due at ${r.storeName}"
        // "item" becomes plural whenever count isn't 1, so 0 reads "0 items". With payment "Card",
        // 3 items gives "3 items · Card · exit code " followed by the code, and an empty payment
        // drops its part.
        val lines = "${r.count} item" + (if (r.count == 1) "" else "s") +
            (if (r.payment.isNotEmpty()) " · ${r.payment}" else "") +
            " · exit code ${r.code}"
        // Every payment reuses id PAID, so a newer receipt replaces the previous notification;
        // failures to post are swallowed.
        try {
            ctx.getSystemService(NotificationManager::class.java)
                .notify(
                    PAID,
                    builder(ctx, CH_PAID)
                        .setSmallIcon(R.drawable.ic_stat_bag)
                        .setContentTitle(title)
                        .setContentText(lines)
                        .setAutoCancel(true)
                        .setContentIntent(open(ctx))
                        .build(),
                )
        } catch (_: Exception) {}
    }
}
