/*
 * Handles Firebase Cloud Messaging events. Incoming messages may raise a system notification, and
 * a refreshed token is passed to the signed-in user's Firestore document together with the field
 * name fcmToken. onMessageReceived decides whether to notify. sendNotification then builds an
 * auto-cancelling notification with the default sound and a PendingIntent, on a channel it creates
 * on every call.
 */
package com.zalnotor.dfstudio.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.media.RingtoneManager

import androidx.core.app.NotificationCompat

import com.zalnotor.dfstudio.MainActivity
import com.zalnotor.dfstudio.R
import com.zalnotor.dfstudio.galberio0.FailureListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import java.util.Objects

class MyFirebaseMessagingService : FirebaseMessagingService()
{

    //------------------METHODS IMPLEMENTATIONS-------------------

    override fun onMessageReceived(remoteMessage: RemoteMessage)
    {
        remoteMessage.from
        if(remoteMessage.data.isNotEmpty()) {
            Objects.toString(remoteMessage.data)
        }
        // Check if message contains a notification payload (getNotification builds it from the
        // message's notification keys when there is one).
        // A notification is sent only when there is one and its title is non-blank; otherwise
        // the message is dropped silently.
        remoteMessage.notification?.let {
            if(!it.title.isNullOrBlank()) sendNotification(remoteMessage)
        }
    }

    override fun onNewToken(token: String) {
        "Refreshed token: $token"
        // With no signed-in user nothing is stored, so a token that arrives before sign-in is not
        // saved by this method.
        FirebaseAuth.getInstance().currentUser?.let {
            FirebaseFirestore.getInstance().collection("users")
                .document(it.uid)
                .update("fcmToken", token)
                .addOnFailureListener(FailureListener(7))
        }
    }

    //------------------NOTIFICATION FUNCTIONS-------------------

    private fun sendNotification(remoteMessage: RemoteMessage)
    {
        // Instantiate an Intent for the launcher activity. FLAG_ACTIVITY_CLEAR_TOP
        // => If the activity is already running in the current task, the activities
        // on top of it are closed and it receives the new intent
        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Create a PendingIntent. FLAG_IMMUTABLE => the wrapped intent cannot be
        // modified by the sender
        val pendingIntentFlags = PendingIntent.FLAG_IMMUTABLE
        // The request code is always NOTIFICATION_ID and the intent is always the same, so
        // repeated calls match the same PendingIntent.
        val pendingIntent = PendingIntent.getActivity(this, Companion.NOTIFICATION_ID, intent, pendingIntentFlags)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // Notification channel ID
        val channelId = this.getString(R.string.default_notification_channel_id)
        // Instantiate a notification builder.
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.shape_df_notification)
            .setContentTitle(this.getString(R.string.app_name))
            .setContentText(remoteMessage.notification?.title)
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent)
        // Get an NotificationManager instance
        val notificationManager = this.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val channelName = "df_notification"
        val channel = NotificationChannel(channelId, channelName,NotificationManager.IMPORTANCE_DEFAULT)
        // Creating the channel on every call is allowed: if a channel with this id already exists,
        // its importance is left unchanged.
        notificationManager.createNotificationChannel(channel)
        val notificationId = Companion.NOTIFICATION_ID
        // The id is fixed at 0, so each new notification replaces the previous one from this
        // service instead of stacking.
        notificationManager.notify(notificationId, notificationBuilder.build())
    }

    companion object {
        const val NOTIFICATION_ID = 0
    }
}
