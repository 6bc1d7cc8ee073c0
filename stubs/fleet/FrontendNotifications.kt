// Stand-in for the host's notifications, which the runner prints.
package fleet.frontend.notifications

import fleet.kernel.ChangeScope

class NotificationEntity {
  lateinit var title: String
  lateinit var message: String
}

fun ChangeScope.createErrorNotification(message: String, title: String) = new(NotificationEntity::class) {
  this.message = message
  this.title = title
}
