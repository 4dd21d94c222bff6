/*
 * Provider whose getType always reports the MobileNotification type.
 */
package com.pririmex.digital;

class PopOverNotificationType extends NotificationTypeProvider {
    @Override
    NotificationType getType() {
        return NotificationType.MobileNotification;
    }
}
