/*
 * Provider whose getType always reports the MobilePopOver notification type.
 */
package com.pririmex.digital;

class PopOverType extends NotificationTypeProvider {
    @Override
    NotificationType getType() {
        return NotificationType.MobilePopOver;
    }
}
