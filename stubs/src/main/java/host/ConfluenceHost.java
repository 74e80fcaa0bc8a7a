// Stand-in host for Confluence: its users, groups, spaces and space watches in memory, the current user and request,
// an event publisher, data sources for mail images, and a notifications sender that renders each mail with Velocity
// from the template named on the classpath and keeps it (and prints it) instead of sending it.
package host;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.DataSourceFactory;
import com.atlassian.confluence.mail.notification.Notification;
import com.atlassian.confluence.mail.notification.NotificationManager;
import com.atlassian.confluence.mail.notification.NotificationsSender;
import com.atlassian.confluence.mail.notification.listeners.NotificationData;
import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.atlassian.user.User;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.module.propertyset.memory.MemoryPropertySet;
import com.opensymphony.xwork2.ActionContext;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.activation.DataSource;
import javax.servlet.http.HttpServletRequest;

import org.apache.struts2.ServletActionContext;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;

public class ConfluenceHost extends PluginHost
        implements SpaceManager, UserAccessor, NotificationManager, DataSourceFactory, GroupManager, NotificationsSender {

    public record Mail(String to, String subject, String body) {
    }

    private static final class HostUser implements ConfluenceUser {
        private final String name;
        private final UserKey key;
        private final String fullName;
        private final String email;
        private final PropertySet preferences = new MemoryPropertySet();

        HostUser(String name, String key, String fullName, String email) {
            this.name = name;
            this.key = new UserKey(key);
            this.fullName = fullName;
            this.email = email;
            preferences.init(new HashMap<>(), new HashMap<>());
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public UserKey getKey() {
            return key;
        }

        @Override
        public String getFullName() {
            return fullName;
        }

        @Override
        public String getEmail() {
            return email;
        }
    }

    private final Map<String, HostUser> users = new LinkedHashMap<>();
    private final Map<String, Set<String>> groups = new LinkedHashMap<>();
    private final Map<String, Space> spaces = new LinkedHashMap<>();
    private final List<Notification> watches = new CopyOnWriteArrayList<>();
    private final List<Mail> mails = new CopyOnWriteArrayList<>();
    private final HostEventPublisher eventPublisher = new HostEventPublisher();
    private final VelocityEngine velocity = new VelocityEngine();

    public ConfluenceHost() {
        velocity.setProperty("resource.loaders", "class");
        velocity.setProperty("resource.loader.class.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
        velocity.init();
    }

    @Override
    protected void registerServices(ConfigurableListableBeanFactory beanFactory) {
        beanFactory.registerSingleton("eventPublisher", eventPublisher);
    }

    public ConfluenceUser addUser(String name, String key, String fullName, String email) {
        HostUser user = new HostUser(name, key, fullName, email);
        users.put(name, user);
        return user;
    }

    public void addGroup(String name, String... memberNames) {
        groups.put(name, new LinkedHashSet<>(Arrays.asList(memberNames)));
    }

    public Space addSpace(long id, String key, String name) {
        Space space = new Space(id, key, name);
        spaces.put(key, space);
        return space;
    }

    public void setCurrentUser(ConfluenceUser user) {
        AuthenticatedUserThreadLocal.set(user);
    }

    public void setRequest(HttpServletRequest request) {
        ActionContext.setContext(new ActionContext(new HashMap<>()));
        ServletActionContext.setRequest(request);
    }

    public HostEventPublisher eventPublisher() {
        return eventPublisher;
    }

    /** The mails sent so far. */
    public List<Mail> mails() {
        return mails;
    }

    @Override
    public Space getSpace(String spaceKey) {
        return spaces.get(spaceKey);
    }

    @Override
    public Space getSpace(long id) {
        return spaces.values().stream().filter(space -> space.getId() == id).findFirst().orElse(null);
    }

    @Override
    public ConfluenceUser getUserByName(String name) {
        return users.get(name);
    }

    @Override
    public ConfluenceUser getUserByKey(UserKey key) {
        return users.values().stream().filter(user -> user.getKey().equals(key)).findFirst().orElse(null);
    }

    @Override
    public ProfilePictureInfo getUserProfilePicture(User user) {
        // Every user gets a picture path built from their name here, even with no picture
        // uploaded, whereas Confluence gives users without one its default profile picture.
        return new ProfilePictureInfo("/download/attachments/profilepics/" + user.getName() + ".png");
    }

    @Override
    public Group getGroup(String name) {
        return groups.containsKey(name) ? () -> name : null;
    }

    @Override
    public List<String> getMemberNamesAsList(Group group) {
        return new ArrayList<>(groups.get(group.getName()));
    }

    @Override
    public boolean hasMembership(String groupName, String userName) {
        return groups.getOrDefault(groupName, Set.of()).contains(userName);
    }

    @Override
    public PropertySet getPropertySet(User user) {
        return users.get(user.getName()).preferences;
    }

    @Override
    public List<Notification> getNotificationsBySpaceAndType(Space space, ContentTypeEnum type) {
        List<Notification> found = new ArrayList<>();
        for (Notification watch : watches) {
            if (watch.getSpace().getKey().equals(space.getKey()) && watch.getType() == type) {
                found.add(watch);
            }
        }
        return found;
    }

    @Override
    public Notification getNotificationByUserAndSpaceAndType(User user, Space space, ContentTypeEnum type) {
        return getNotificationsBySpaceAndType(space, type).stream()
                .filter(watch -> watch.getReceiver().getName().equals(user.getName())).findFirst().orElse(null);
    }

    @Override
    public void addSpaceNotification(User user, Space space, ContentTypeEnum type) {
        if (getNotificationByUserAndSpaceAndType(user, space, type) == null) {
            Notification watch = new Notification();
            watch.setReceiver(users.get(user.getName()));
            watch.setSpace(space);
            watch.setType(type);
            watches.add(watch);
        }
    }

    @Override
    public void removeNotification(Notification notification) {
        watches.remove(notification);
    }

    private static DataSource dataSource(String name, String contentType) {
        return new DataSource() {
            @Override
            public InputStream getInputStream() {
                // Each data source here reads as zero bytes, whereas Confluence's factory gives
                // the actual image content.
                return new ByteArrayInputStream(new byte[0]);
            }

            @Override
            public OutputStream getOutputStream() {
                throw new UnsupportedOperationException();
            }

            @Override
            public String getContentType() {
                return contentType;
            }

            @Override
            public String getName() {
                return name;
            }
        };
    }

    @Override
    public DataSource getServletContainerResource(String path, String name) {
        // The path is ignored here: any container resource comes back as an empty PNG with the
        // name asked for, rather than the file found at that path.
        return dataSource(name, "image/png");
    }

    @Override
    public DataSource getAvatar(User user) {
        // An avatar here is an empty PNG named from the user's name, rather than the user's own
        // picture.
        return dataSource("avatar_" + user.getName(), "image/png");
    }

    @Override
    public void sendNotifications(List<Notification> notifications, NotificationData data, ConversionContext conversionContext) {
        VelocityContext context = new VelocityContext(new HashMap<>(data.getCommonContext().getMap()));
        StringWriter subject = new StringWriter();
        velocity.evaluate(context, subject, "subject", data.getSubject());
        StringWriter body = new StringWriter();
        velocity.getTemplate(data.getTemplateName(), "UTF-8").merge(context, body);
        for (Notification notification : notifications) {
            Mail mail = new Mail(notification.getReceiver().getEmail(), subject.toString(), body.toString());
            mails.add(mail);
            System.out.println("Mail to " + mail.to() + ": " + mail.subject() + "\n" + mail.body());
        }
    }
}
