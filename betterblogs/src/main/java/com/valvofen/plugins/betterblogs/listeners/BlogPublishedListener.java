/*
 * Emails blog watchers when a blog post is created in a space. On each BlogPostCreateEvent, and
 * only while the plugin license is valid, it collects the space's watchers that have an email
 * address. It then builds the notification data, conversion context, template images and an
 * optional unsubscribe link, and hands everything to NotificationsSender from a Timer thread. The
 * constructor registers the listener with the EventPublisher. destroy unregisters it and cancels
 * the latest pending timer, so events stop arriving once the bean is disposed.
 */
package com.valvofen.plugins.betterblogs.listeners;

import com.valvofen.plugins.betterblogs.license.LicenseConditionEvaluator;
import com.valvofen.plugins.betterblogs.license.LicenseConditionType;
import com.valvofen.plugins.betterblogs.service.BlogWatcherOptionsService;
import com.valvofen.plugins.betterblogs.service.BlogWatchersService;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.core.ConfluenceEntityObject;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.DataSourceFactory;
import com.atlassian.confluence.event.events.content.ContentEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostCreateEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostEvent;
import com.atlassian.confluence.mail.notification.Notification;
import com.atlassian.confluence.mail.notification.NotificationsSender;
import com.atlassian.confluence.mail.notification.listeners.NotificationData;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.plugin.descriptor.mail.NotificationContext;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.core.user.preferences.UserPreferences;
import com.atlassian.event.Event;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.user.GroupManager;
import com.atlassian.user.User;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.activation.DataSource;
import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

/**
 * Sends notifications to blog watchers who are on the notification list.
 * <br>
 * When a new blog post is added, and is added to a space that has watchers - this listener
 * will send a mail to the appropriate watchers.
 */
@Named
public class BlogPublishedListener implements DisposableBean {
    @ComponentImport
    protected EventPublisher eventPublisher;
    private final BlogWatchersService blogWatchersService;
    @ComponentImport
    private final SpaceManager spaceManager;
    @ComponentImport
    private final UserAccessor userAccessor;
    @ComponentImport
    private final NotificationsSender notificationsSender;
    @ComponentImport
    private final DataSourceFactory dataSourceFactory;
    private final LicenseConditionEvaluator licenseConditionEvaluator;
    final private BlogWatcherOptionsService blogWatcherOptionsService;

    private static final Logger LOG = LoggerFactory.getLogger(BlogPublishedListener.class);

    /**
     * These hold the timer and task of the most recent blog creation, so destroy can cancel a send
     * that has not run yet; each new event replaces both.
     */
    private Timer timer;
    private TimerTask timerTask;

    @Inject
    public BlogPublishedListener(final EventPublisher eventPublisher,
                                 final BlogWatchersService blogWatchersService,
                                 final SpaceManager spaceManager,
                                 final UserAccessor userAccessor,
                                 final GroupManager groupManager,
                                 final NotificationsSender notificationsSender,
                                 final DataSourceFactory dataSourceFactory,
                                 final LicenseConditionEvaluator licenseConditionEvaluator,
                                 final BlogWatcherOptionsService blogWatcherOptionsService
    ) {
        this.eventPublisher = eventPublisher;
        this.blogWatchersService = blogWatchersService;
        this.spaceManager = spaceManager;
        this.userAccessor = userAccessor;
        this.notificationsSender = notificationsSender;
        this.dataSourceFactory = dataSourceFactory;
        this.licenseConditionEvaluator = licenseConditionEvaluator;
        this.blogWatcherOptionsService = blogWatcherOptionsService;
        // Registering here makes onBlogCreated receive events as soon as the bean is built;
        // destroy undoes the registration.
        eventPublisher.register(this);
    }

    @EventListener
    public void onBlogCreated(BlogPostCreateEvent blogPostCreateEvent) {
        // Unlicensed installs skip all work, so no watcher mail is sent.
        if (licenseConditionEvaluator.evaluate(LicenseConditionType.LICENSED)) {
            String spaceKey = blogPostCreateEvent.getBlogPost().getSpaceKey();

            Space space = spaceManager.getSpace(spaceKey);
            List<Notification> notificationList = Lists.newArrayList();
            List<ConfluenceUser> users = blogWatchersService.getUsersWatchingSpaceBlog(space);
            // Builds one notification per watcher, marked as a digest blog notification for this
            // space, and drops entries for users with no email or an empty one. For example, three
            // watchers where one has an empty email give a list of two.
            for (ConfluenceUser user : users) {
                Notification notification = new Notification();

                notification.setContent(blogPostCreateEvent.getContent());
                notification.setDigest(true);
                notification.setReceiver(user);
                notification.setSpace(space);
                notification.setType(ContentTypeEnum.BLOG);
                notification.setNetwork(false);

                /**
                 * Send a mail notification to users with mail, and skip the ones who do not have a mail.
                 */
                if (user != null && user.getEmail() != null && !user.getEmail().isEmpty()) {
                    notificationList.add(notification);
                }
            }

            // Nothing else is built when no watcher can receive mail.
            if (notificationList.isEmpty()) {
                return;
            }

            NotificationData params = getNotificationDataForEvent(blogPostCreateEvent);
            // The conversion context is built after the notification data because it reads the
            // content entry that data holds; it is null if that entry is missing.
            ConversionContext conversionContext = getConversionContext(params);
            params.setTemplateName("blogwatchers-adg-blogpost-added.vm");

            // When opt-out is allowed for the space, the template gets an unsubscribe path to the
            // opt-out action carrying the space key; when opt-out is disabled, the entry is left
            // out of the context.
            final boolean isOptOutDisabled = blogWatcherOptionsService.getOptions(spaceKey).isOptOutDisabled();

            if (!isOptOutDisabled) {
                params.addToContext("unsubscribePath", "/plugins/betterblogs/blog-watchers-optout.action?key=" + spaceKey);
            }

            // The avatar and three icons are attached as template images, each icon under the name
            // given as the second argument.
            attachAvatar(params);
            params.addTemplateImage(dataSourceFactory.getServletContainerResource("/images/icons/contenttypes/blog_post_16.png", "blogpost-icon"));
            params.addTemplateImage(dataSourceFactory.getServletContainerResource("/images/icons/like_16.png", "like-icon"));
            params.addTemplateImage(dataSourceFactory.getServletContainerResource("/images/icons/comment_16.png", "comment-icon"));

            // Sending is delayed by three seconds.
            timer = new Timer();
            // The task captures the final list, data and context built above and sends them on the
            // Timer's own thread, outside the event call.
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    notificationsSender.sendNotifications(notificationList, params, conversionContext);
                }
            };

            timer.schedule(timerTask, 3000);
        }
    }

    /**
     * Attaches the modifier's avatar as a template image and exposes its data source name as
     * avatarCid, so the template can refer to the inline image.
     */
    protected void attachAvatar(NotificationData params) {
        DataSource dataSource = dataSourceFactory.getAvatar(params.getModifier());
        params.addToContext("avatarCid", dataSource.getName());
        params.addTemplateImage(dataSource);
    }

    /**
     * Turns the content entity into a page context with email output for rendering; returns null
     * when the context map holds nothing under content.
     */
    private ConversionContext getConversionContext(NotificationData params) {
        ContentEntityObject entity = getContentEntityObject(params.getCommonContext().getMap());

        if (entity == null) {
            return null;
        }

        PageContext context = entity.toPageContext();
        context.setOutputType("email");
        return new DefaultConversionContext(context);
    }

    @SuppressWarnings("deprecation")
    private boolean shouldNotifyOnOwnActions(User user) {
        UserPreferences userPrefs = new UserPreferences(userAccessor.getPropertySet(user));
        return userPrefs.getBoolean("confluence.prefs.notify.for.my.own.actions");
    }

    /**
     * Builds the notification data with the entity's creator as the acting user, together with
     * that user's own-actions preference. It then records the event, and for content events also
     * its content, in the common context.
     */
    protected final NotificationData getNotificationDataForEvent(Event event, ConfluenceEntityObject entity) {
        User user = entity.getCreator();
        NotificationData params = new NotificationData(user, shouldNotifyOnOwnActions(user), entity);
        NotificationContext context = params.getCommonContext();

        if (event instanceof ContentEvent) {
            context.setContent(((ContentEvent) event).getContent());
        }

        context.setEvent(event);
        return params;
    }

    /**
     * Casts whatever is stored under content; a value of another type throws ClassCastException.
     */
    protected ContentEntityObject getContentEntityObject(Map contextMap) {
        return ((ContentEntityObject) contextMap.get("content"));
    }

    /**
     * Adds the blog post, its space, its id and the content type to the template context and
     * enables email reply. It also sets a subject template filled with the space name and post
     * title, for example "Team > Release notes".
     */
    private NotificationData getNotificationDataForEvent(final BlogPostEvent blogEvent) {
        BlogPost blog = blogEvent.getBlogPost();
        Space space = blogEvent.getBlogPost().getSpace();

        NotificationData params = getNotificationDataForEvent(blogEvent, blog);
        params.addToContext("content", blog);
        params.addToContext("page", blog);
        params.addToContext("contentType", "blogpost");
        params.addToContext("space", space);
        params.addToContext("contentId", blog.getId());
        params.addToContext("enableEmailReply", true);

        params.setSubject("$space.name > $content.title");

        return params;
    }

    @Override
    public void destroy() throws Exception {
        eventPublisher.unregister(this);

        if (timer != null) {
            timer.cancel();
        }

        if (timerTask != null) {
            timerTask.cancel();
        }

    }
}
