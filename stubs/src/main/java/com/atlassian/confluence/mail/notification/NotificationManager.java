// Stand-in for the host's Confluence API: users' watches on spaces.
package com.atlassian.confluence.mail.notification;

import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.user.User;

import java.util.List;

/**
 * This stub declares only four calls; Confluence's NotificationManager offers many more.
 */
public interface NotificationManager {
    List<Notification> getNotificationsBySpaceAndType(Space space, ContentTypeEnum type);

    Notification getNotificationByUserAndSpaceAndType(User user, Space space, ContentTypeEnum type);

    void addSpaceNotification(User user, Space space, ContentTypeEnum type);

    void removeNotification(Notification notification);
}
