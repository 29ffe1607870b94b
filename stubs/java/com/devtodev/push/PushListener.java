// Stand-in for DevToDev's push listener.
package com.devtodev.push;

import com.devtodev.push.data.PushMessage;
import com.devtodev.push.logic.notification.ActionButton;

import java.util.Map;

public interface PushListener {
    void onRegisteredForPushNotifications(String deviceToken);
    void onFailedToRegisteredForPushNotifications(String errorDesc);
    void onPushNotificationsReceived(Map<String, String> pushMessage);
    void onPushNotificationOpened(PushMessage pushMessage, ActionButton actionButton);
}
