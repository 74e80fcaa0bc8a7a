// Stand-in for the host's Confluence API: renders and sends notification mails.
package com.atlassian.confluence.mail.notification;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.mail.notification.listeners.NotificationData;

import java.util.List;

public interface NotificationsSender {
    void sendNotifications(List<Notification> notifications, NotificationData data, ConversionContext conversionContext);
}
