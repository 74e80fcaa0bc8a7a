// Stand-in for the host's Confluence API: what a notification mail is rendered from: its template, subject,
// context and images.
package com.atlassian.confluence.mail.notification.listeners;

import com.atlassian.confluence.core.ConfluenceEntityObject;
import com.atlassian.confluence.plugin.descriptor.mail.NotificationContext;
import com.atlassian.user.User;

import java.util.ArrayList;
import java.util.List;

import javax.activation.DataSource;

public class NotificationData {
    private final User modifier;
    private final boolean notifyOnOwnActions;
    private final ConfluenceEntityObject entity;
    private final NotificationContext commonContext = new NotificationContext();
    private final List<DataSource> templateImages = new ArrayList<>();
    private String templateName;
    private String subject;

    public NotificationData(User modifier, boolean notifyOnOwnActions, ConfluenceEntityObject entity) {
        this.modifier = modifier;
        this.notifyOnOwnActions = notifyOnOwnActions;
        this.entity = entity;
    }

    public User getModifier() {
        return modifier;
    }

    public NotificationContext getCommonContext() {
        return commonContext;
    }

    public void addToContext(String key, Object value) {
        commonContext.getMap().put(key, value);
    }

    public void addTemplateImage(DataSource image) {
        templateImages.add(image);
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }
}
