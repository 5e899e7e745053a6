/*
 * STAND-IN for the EJB container's part (EasyBeans on OSGi inside the application server),
 * which is not served. It does what the server does for EJBServerClusterViewManager, with
 * real parts: an embedded Apache Felix framework, CMI's JGroups cluster view manager (on the
 * loopback stack jgroups-loopback.xml) registered as an OSGi service, CAROL's JRMP layer, and
 * the JDK's RMI registry on localhost:1099 holding the bean's remote view under the container's name.
 */
package org.ow2.jasmine.rules.cluster.cmi.standin;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.Remote;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.felix.framework.Felix;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.ow2.cmi.config.CMIConfig;
import org.ow2.cmi.config.JmxConnectors;
import org.ow2.cmi.controller.factory.ClusterViewManagerFactory;
import org.ow2.cmi.controller.factory.server.ClusterViewManagerFactoryConfig;
import org.ow2.cmi.controller.server.ServerClusterViewManager;
import org.ow2.cmi.controller.server.impl.jgroups.Config;
import org.ow2.cmi.controller.server.impl.jgroups.JGroupsClusterViewManager;
import org.ow2.cmi.info.CMIInfoRepository;
import org.ow2.cmi.reference.CMIReference;
import org.ow2.cmi.reference.ServerId;
import org.ow2.easybeans.osgi.annotation.OSGiResource;
import org.ow2.jasmine.rules.cluster.cmi.ejb.EJBServerClusterViewManager;
import org.ow2.jasmine.rules.cluster.cmi.ejb.IEJBServerClusterViewManager;

public final class Container {

    /** The name under which the container binds the bean's remote view. */
    public static final String VIEW_NAME = EJBServerClusterViewManager.class.getName() + "_"
            + IEJBServerClusterViewManager.class.getName() + "@Remote";

    private static final String JRMP_CONTEXT_FACTORY = "org.ow2.carol.jndi.spi.JRMPContextWrapperFactory";

    private static final String PROVIDER_URL = "rmi://localhost:1099";

    /** One call of the bean's interface, made in the server's JVM. */
    public interface Invoker extends Remote {
        Object invoke(String method, Class<?>[] types, Object[] args) throws Throwable;
    }

    /** Handler of the remote view that clients look up: hands each call to the server's invoker. */
    static final class RemoteView implements InvocationHandler, Serializable {
        private static final long serialVersionUID = 1L;
        private final Invoker invoker;

        RemoteView(final Invoker invoker) {
            this.invoker = invoker;
        }

        @Override
        public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
            return invoker.invoke(method.getName(), method.getParameterTypes(), args);
        }
    }

    private final Felix framework;
    private final Registry registry;
    private final ServerClusterViewManager manager;
    private final EJBServerClusterViewManager bean = new EJBServerClusterViewManager();
    private ServiceRegistration registration;
    /** Strong reference to the exported invoker: without it the view dies after a GC. */
    private final Invoker invoker;

    public Container() throws Exception {
        // Everything remote stays on loopback: the stubs handed out name this host as localhost.
        System.setProperty("java.rmi.server.hostname", "localhost");
        RMIServerSocketFactory loopback = port -> new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
        registry = LocateRegistry.createRegistry(1099, null, loopback);
        Map<String, Object> frameworkConfig = new HashMap<String, Object>();
        frameworkConfig.put(Constants.FRAMEWORK_STORAGE, System.getProperty("java.io.tmpdir") + "/cluster-cmi-felix");
        frameworkConfig.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        framework = new Felix(frameworkConfig);
        framework.start();

        // CMI's server side, configured as the application server does, on CAROL's JRMP layer.
        System.setProperty("javax.rmi.CORBA.PortableRemoteObjectClass", "org.ow2.carol.rmi.multi.JrmpPRODelegate");
        Config config = new Config();
        config.setGroupName("cluster-cmi");
        config.setConfFileName("jgroups-loopback.xml");
        config.setProtocolAdded(false);
        config.setAdminEnabled(true);
        JmxConnectors connectors = new JmxConnectors();
        connectors.setProtocols(Collections.singletonList("jrmp"));
        config.setJmxConnectors(connectors);
        ClusterViewManagerFactoryConfig factoryConfig = new ClusterViewManagerFactoryConfig();
        factoryConfig.setServerClusterViewManagerClassname(JGroupsClusterViewManager.class.getName());
        factoryConfig.setConfig(config);
        CMIConfig<ClusterViewManagerFactoryConfig> cmiConfig = new CMIConfig<ClusterViewManagerFactoryConfig>();
        cmiConfig.setClusterViewManagerFactoryConfig(factoryConfig);
        ClusterViewManagerFactory.getFactory().configure(cmiConfig);
        manager = (ServerClusterViewManager) ClusterViewManagerFactory.getFactory().create();
        manager.start();
        Hashtable<String, Object> env = new Hashtable<String, Object>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, JRMP_CONTEXT_FACTORY);
        env.put(Context.PROVIDER_URL, PROVIDER_URL);
        ServerId serverId = new ServerId("domain", "standin", "jrmp", PROVIDER_URL);
        manager.addProtocol(JRMP_CONTEXT_FACTORY, serverId, new InitialContext(env));
        // CMI binds its client provider in that context; the server's CMI naming layer then
        // declares it in the cluster view, as it does for each clustered object it binds.
        String provider = config.getClientProviderName();
        manager.addObjectInstance(CMIInfoRepository.getClusteredObjectInfo(provider), new CMIReference(serverId, provider));
        registerService();

        // The container's part: inject @OSGiResource, call @PostConstruct, bind the remote view.
        for (Field field : EJBServerClusterViewManager.class.getDeclaredFields()) {
            if (field.isAnnotationPresent(OSGiResource.class)) {
                field.setAccessible(true);
                field.set(bean, framework.getBundleContext());
            }
        }
        callBean(PostConstruct.class);
        invoker = (method, types, args) -> {
            try {
                return IEJBServerClusterViewManager.class.getMethod(method, types).invoke(bean, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        };
        registry.rebind(VIEW_NAME, (Remote) Proxy.newProxyInstance(Container.class.getClassLoader(),
                new Class<?>[] {IEJBServerClusterViewManager.class, Remote.class},
                new RemoteView((Invoker) UnicastRemoteObject.exportObject(invoker, 0, null, loopback))));
    }

    /** Registers CMI's manager as an OSGi service, as CMI's bundle does. */
    public void registerService() {
        BundleContext context = framework.getBundleContext();
        registration = context.registerService(ServerClusterViewManager.class.getName(), manager, null);
    }

    public void unregisterService() {
        registration.unregister();
        registration = null;
    }

    public ServerClusterViewManager getManager() {
        return manager;
    }

    public EJBServerClusterViewManager getBean() {
        return bean;
    }

    private void callBean(final Class<? extends Annotation> annotation) throws Exception {
        for (Method method : EJBServerClusterViewManager.class.getDeclaredMethods()) {
            if (method.isAnnotationPresent(annotation)) {
                method.invoke(bean);
            }
        }
    }

    public void stop() throws Exception {
        registry.unbind(VIEW_NAME);
        UnicastRemoteObject.unexportObject(invoker, true);
        callBean(PreDestroy.class);
        unregisterService();
        manager.stop();
        ClusterViewManagerFactory.getFactory().destroy();
        UnicastRemoteObject.unexportObject(registry, true);
        framework.stop();
        framework.waitForStop(0);
    }

    public static void main(final String[] args) throws Exception {
        final Container container = new Container();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                container.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
        System.out.println("Container stand-in ready: " + VIEW_NAME + " bound on " + PROVIDER_URL);
    }
}
