/*
 * The two forms in which a survey notification can be shown.
 */
package com.pririmex.digital;

enum NotificationType {
    MobileNotification,
    MobilePopOver
}
