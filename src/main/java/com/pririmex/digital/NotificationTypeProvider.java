package com.pririmex.digital;

/**
 * Tells which kind of notification a survey is shown as.
 */
abstract class NotificationTypeProvider {
    abstract NotificationType getType();
}
