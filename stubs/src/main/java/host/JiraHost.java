// Stand-in host for Jira: users, administrators and projects in memory, the logged-in user and the executing
// request, the cache manager (a map a cache, filled by the cache's loader), and Jira Software as an installed plugin
// whose version comes from the setting jira.software.version.
package host;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.type.ProjectTypeKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.ExecutingHttpRequest;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

public class JiraHost extends PluginHost
        implements JiraAuthenticationContext, UserManager, GlobalPermissionManager, ProjectManager, CacheManager {

    private static final class HostUser implements ApplicationUser, UserProfile {
        private final String name;
        private final String key;
        private final String fullName;
        private final String email;

        HostUser(String name, String key, String fullName, String email) {
            this.name = name;
            this.key = key;
            this.fullName = fullName;
            this.email = email;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public String getUsername() {
            return name;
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

    private static final class HostCache<K, V> implements Cache<K, V> {
        private final Map<K, V> values = new ConcurrentHashMap<>();
        private final CacheLoader<K, V> loader;

        HostCache(CacheLoader<K, V> loader) {
            this.loader = loader;
        }

        @Override
        public V get(K key) {
            V value = values.get(key);
            if (value == null) {
                value = loader.load(key);
                values.put(key, value);
            }
            return value;
        }

        @Override
        public void remove(K key) {
            values.remove(key);
        }

        @Override
        public void removeAll() {
            values.clear();
        }
    }

    private final Set<String> administrators = new HashSet<>();
    private final Map<String, Project> projects = new HashMap<>();
    private final Map<String, Cache<?, ?>> caches = new ConcurrentHashMap<>();
    private HostUser currentUser;

    public JiraHost() {
        // Jira Software is always reported as installed, at the version in jira.software.version
        // or the default here, whereas real Jira reports it only when that plugin is installed.
        addPlugin("com.pyxis.greenhopper.jira", System.getProperty("jira.software.version", "9.12.0"));
    }

    public ApplicationUser addUser(String name, String key, String fullName, String email) {
        return new HostUser(name, key, fullName, email);
    }

    public void addAdministrator(ApplicationUser user) {
        administrators.add(user.getKey());
    }

    public void addProject(String key, String projectType) {
        ProjectTypeKey type = new ProjectTypeKey(projectType);
        projects.put(key, () -> type);
    }

    /** The logged-in user; null for none. */
    public void setCurrentUser(ApplicationUser user) {
        currentUser = (HostUser) user;
    }

    public void setRequest(HttpServletRequest request) {
        ExecutingHttpRequest.set(request);
    }

    @Override
    public ApplicationUser getLoggedInUser() {
        return currentUser;
    }

    @Override
    public UserProfile getRemoteUser() {
        return currentUser;
    }

    @Override
    public UserKey getRemoteUserKey() {
        return currentUser == null ? null : new UserKey(currentUser.getKey());
    }

    @Override
    public boolean hasPermission(GlobalPermissionKey permission, ApplicationUser user) {
        // Only the administer permission is ever granted here, and only to users added as
        // administrators; real Jira grants each global permission to the groups configured for it.
        return permission == GlobalPermissionKey.ADMINISTER && user != null && administrators.contains(user.getKey());
    }

    @Override
    public Project getProjectByCurrentKey(String key) {
        return projects.get(key);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings) {
        // The settings are ignored, so entries never expire or get evicted; in the library,
        // settings can set expiry and size limits.
        return (Cache<K, V>) caches.computeIfAbsent(name, key -> new HostCache<>(loader));
    }
}
