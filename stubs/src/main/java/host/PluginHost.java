// Stand-in host: what Confluence and Jira share in loading a plugin. It reads the plugin's atlassian-plugin.xml
// from the classpath, serves its key and version, runs its ActiveObjects upgrade tasks in model-version order and
// migrates its entities on a fresh database, creates its components with Spring (the host's services registered
// as beans), creates the classes the host makes per use, and runs a cloud migration through its listeners.
// Licensing: the host has no licence and the plugin none, whatever is set or started.
package host;

import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.atlassian.migration.app.gateway.MigrationDetailsV1;
import com.atlassian.migration.app.listener.DiscoverableListener;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.upm.api.license.HostLicenseInformation;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import net.java.ao.RawEntity;

import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class PluginHost implements PluginAccessor, PluginLicenseManager, HostLicenseInformation, AutoCloseable {
    protected final HostActiveObjects activeObjects = new HostActiveObjects();
    private final Map<String, String> pluginVersions = new HashMap<>();
    private final List<String> upgradeTasksRun = new ArrayList<>();
    private AnnotationConfigApplicationContext context;

    /** Registers the host's own services, besides this host and its ActiveObjects, before the plugin's components are made. */
    protected void registerServices(ConfigurableListableBeanFactory beanFactory) {
    }

    protected void addPlugin(String key, String version) {
        pluginVersions.put(key, version);
    }

    @SuppressWarnings("unchecked")
    public void load(String pluginKey) throws Exception {
        Element descriptor = readDescriptor(pluginKey);
        addPlugin(pluginKey, text(descriptor, "version").get(0));

        List<ActiveObjectsUpgradeTask> upgradeTasks = new ArrayList<>();
        for (String name : text(descriptor, "upgradeTask")) {
            upgradeTasks.add((ActiveObjectsUpgradeTask) Class.forName(name).getDeclaredConstructor().newInstance());
        }
        upgradeTasks.sort(Comparator.comparing(ActiveObjectsUpgradeTask::getModelVersion));
        // Every task runs, each given the version of the task before it and the first given 0, as
        // on a fresh database. Real ActiveObjects skips tasks at or below the model version it has
        // stored.
        ModelVersion version = ModelVersion.valueOf("0");
        for (ActiveObjectsUpgradeTask task : upgradeTasks) {
            task.upgrade(version, activeObjects);
            version = task.getModelVersion();
            upgradeTasksRun.add(task.getClass().getSimpleName());
        }
        List<Class<? extends RawEntity<?>>> entities = new ArrayList<>();
        for (String name : text(descriptor, "entity")) {
            entities.add((Class<? extends RawEntity<?>>) Class.forName(name));
        }
        activeObjects.migrate(entities.toArray(new Class[0]));

        context = new AnnotationConfigApplicationContext();
        context.getBeanFactory().registerSingleton("host", this);
        context.getBeanFactory().registerSingleton("activeObjects", activeObjects);
        registerServices(context.getBeanFactory());
        context.scan(basePackage(descriptor));
        context.refresh();
    }

    private Element readDescriptor(String pluginKey) throws Exception {
        Enumeration<URL> descriptors = getClass().getClassLoader().getResources("atlassian-plugin.xml");
        while (descriptors.hasMoreElements()) {
            try (InputStream in = descriptors.nextElement().openStream()) {
                Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
                if (pluginKey.equals(root.getAttribute("key"))) {
                    return root;
                }
            }
        }
        throw new IllegalArgumentException("No atlassian-plugin.xml with key " + pluginKey + " on the classpath");
    }

    private static List<String> text(Element element, String tag) {
        NodeList nodes = element.getElementsByTagName(tag);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            texts.add(nodes.item(i).getTextContent().trim());
        }
        return texts;
    }

    /** The package that holds every class and package the descriptor names: the one the host scans for components. */
    private static String basePackage(Element descriptor) {
        List<String> packages = new ArrayList<>();
        NodeList all = descriptor.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Element element = (Element) all.item(i);
            String name = element.getAttribute("class");
            if (element.getTagName().equals("entity") || element.getTagName().equals("upgradeTask")) {
                name = element.getTextContent().trim();
            }
            if (!name.isEmpty()) {
                packages.add(name.substring(0, name.lastIndexOf('.')));
            }
            if (element.getTagName().equals("package") && ((Element) element.getParentNode()).getTagName().equals("rest")) {
                packages.add(element.getTextContent().trim());
            }
        }
        List<String> common = Arrays.asList(packages.get(0).split("\\."));
        for (String name : packages) {
            List<String> parts = Arrays.asList(name.split("\\."));
            int same = 0;
            while (same < common.size() && same < parts.size() && common.get(same).equals(parts.get(same))) {
                same++;
            }
            common = common.subList(0, same);
        }
        return String.join(".", common);
    }

    /** A component of the loaded plugin, or a service of the host. */
    public <T> T bean(Class<T> type) {
        return context.getBean(type);
    }

    /** Creates a class the host makes per use (a REST resource, an action, a condition), autowired. */
    public <T> T create(Class<T> type) {
        return type.cast(context.getAutowireCapableBeanFactory().createBean(type, AutowireCapableBeanFactory.AUTOWIRE_BY_TYPE, false));
    }

    public List<String> components() {
        return Arrays.stream(context.getBeanDefinitionNames()).filter(name -> !name.startsWith("org.springframework"))
                .collect(Collectors.toList());
    }

    public List<String> upgradeTasksRun() {
        return upgradeTasksRun;
    }

    /** Runs a cloud migration through every loaded migration listener; mappings by namespace, then server id. */
    public MigrationGateway migrate(Map<String, Map<String, String>> mappings) {
        MigrationGateway gateway = new MigrationGateway(mappings);
        for (DiscoverableListener listener : context.getBeansOfType(DiscoverableListener.class).values()) {
            // The transfer id is fixed and the migration details are empty, unlike the host, which
            // passes those of the running transfer.
            listener.onStartAppMigration(gateway, "transfer-1", new MigrationDetailsV1());
        }
        return gateway;
    }

    @Override
    public Plugin getPlugin(String key) {
        if (!pluginVersions.containsKey(key)) {
            return null;
        }
        // Only the version is filled in; the host's plugin accessor gives the full plugin
        // information.
        PluginInformation information = new PluginInformation();
        information.setVersion(pluginVersions.get(key));
        return () -> information;
    }

    @Override
    public Option<PluginLicense> getLicense() {
        return Option.none();
    }

    @Override
    public Option<String> hostSen() {
        return Option.none();
    }

    @Override
    public void close() {
        if (context != null) {
            context.close();
        }
    }
}
