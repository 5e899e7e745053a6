package org.ow2.jasmine.rules.cluster.cmi.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;

import javax.ejb.EJBObject;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.ow2.cmi.info.ClusteredObjectInfo;
import org.ow2.cmi.lb.policy.FirstAvailable;
import org.ow2.cmi.lb.policy.RoundRobin;
import org.ow2.cmi.lb.strategy.LoadFactorSort;
import org.ow2.cmi.lb.strategy.NoStrategy;
import org.ow2.cmi.reference.CMIReference;
import org.ow2.cmi.reference.ObjectNotFoundException;
import org.ow2.cmi.reference.ServerId;
import org.ow2.jasmine.rules.cluster.cmi.standin.Container;
import org.ow2.util.pool.impl.PoolConfiguration;

/** The bean's jobs through its remote view, looked up as the Client does, on a running container stand-in. */
public class EJBServerClusterViewManagerTest {

    /**
     * Shared by every test and by the static register helper; created once and stopped once for
     * the whole class.
     */
    private static Container container;
    private static IEJBServerClusterViewManager view;
    private static ServerId server;

    @BeforeClass
    public static void startContainer() throws Exception {
        container = new Container();
        register(container, "a", "c1");
        register(container, "b", "c2");
        Hashtable<String, Object> env = new Hashtable<String, Object>(1);
        env.put(Context.INITIAL_CONTEXT_FACTORY, "org.ow2.carol.jndi.spi.MultiOrbInitialContextFactory");
        // The cast holds because the container binds a proxy implementing both
        // IEJBServerClusterViewManager and Remote under VIEW_NAME.
        view = (IEJBServerClusterViewManager) new InitialContext(env).lookup(Container.VIEW_NAME);
        // The same local JRMP id that register puts in each reference, so servers can check it
        // against getServerRefs.
        server = container.getManager().getRefOnLocalRegistry("jrmp");
    }

    @AfterClass
    public static void stopContainer() throws Exception {
        container.stop();
    }

    /** Declares a clustered object through the bean in the server's JVM: ClusteredObjectInfo is not Serializable. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static CMIReference register(final Container container, final String name, final String cluster)
            throws Exception {
        // These values are what description reads back: Runnable as interface, EJBObject as
        // business and remote class, state kept, not replicated, IOException as application
        // exception, with FirstAvailable and NoStrategy as the starting algorithm.
        ClusteredObjectInfo info = new ClusteredObjectInfo(Runnable.class, EJBObject.class, cluster, false,
                new PoolConfiguration(), (Class) FirstAvailable.class, (Class) NoStrategy.class, null, true, false,
                Collections.singleton("java.io.IOException"));
        // The reference points at the container's own JRMP server under the given object name.
        CMIReference ref = new CMIReference(container.getManager().getRefOnLocalRegistry("jrmp"), name);
        container.getBean().addObjectInstance(info, ref);
        return ref;
    }

    @Test
    public void listing() throws Exception {
        // containsAll, not equals: the view also holds the client provider the container declares
        // and objects other tests add.
        assertTrue(view.getClusterNames().containsAll(Arrays.asList("c1", "c2")));
        assertTrue(view.getObjectNames().containsAll(Arrays.asList("a", "b")));
        // An exact set, which holds because registration removes its "r" from c1 again.
        assertEquals(Collections.singleton("a"), view.getObjectNames("c1"));
        assertTrue(view.isClustered("a"));
        assertFalse(view.isClustered("nothing"));
        assertEquals("c2", view.getClusterName("b"));
    }

    @Test
    public void registration() throws Exception {
        // Uses c1 and removes the reference at the end, so the cluster sets listing relies on are
        // left unchanged.
        CMIReference ref = register(container, "r", "c1");
        assertEquals(Collections.singletonList(ref), view.getCMIReferences("r"));
        assertEquals(Collections.singletonList(ref), view.getCMIReferences("r", "jrmp"));
        view.removeCMIReference(ref);
        assertFalse(view.getObjectNames().contains("r"));
    }

    @Test
    public void description() throws Exception {
        assertEquals(EJBObject.class.getName(), view.getBusinessName("a"));
        assertEquals(Runnable.class.getName(), view.getItfName("a"));
        assertEquals(Runnable.class, view.getInterface("a"));
        assertEquals(EJBObject.class, view.getRemoteClass("a"));
        assertEquals(Collections.singleton("java.io.IOException"), view.getApplicationExceptionNames("a"));
        assertTrue(view.hasState("a"));
        assertFalse(view.isReplicated("a"));
    }

    @Test
    public void loadBalancing() throws Exception {
        // Until policy properties are set for "a" the date is 0; the property setters below must
        // make it positive.
        assertEquals(0, view.getDateOfProperties("a"));
        view.setPolicyClassName("a", RoundRobin.class.getName());
        view.setStrategyClassName("a", LoadFactorSort.class.getName());
        assertEquals(RoundRobin.class.getName(), view.getPolicyClassName("a"));
        assertEquals(LoadFactorSort.class.getName(), view.getStrategyClassName("a"));
        assertEquals(RoundRobin.class, view.getPolicyClass("a"));
        assertEquals(LoadFactorSort.class, view.getStrategyClass("a"));
        view.setPropertyForPolicy("a", "k", "v");
        assertEquals("v", view.getPropertyForPolicy("a", "k"));
        view.setPropertiesForPolicy("a", Collections.<String, Object>singletonMap("x", "y"));
        assertEquals("y", view.getPropertiesForPolicy("a").get("x"));
        assertTrue(view.getDateOfProperties("a") > 0);
        // Sets policy and strategy of "b" in one call, leaving "a"'s settings untouched.
        view.setAlgorithmForPolicy("b", RoundRobin.class.getName(), LoadFactorSort.class.getName(), null);
        assertEquals(RoundRobin.class.getName(), view.getPolicyClassName("b"));
        assertEquals(LoadFactorSort.class.getName(), view.getStrategyClassName("b"));
        assertTrue(view.getAvailablePoliciesAndStrategies().get("policies").contains(RoundRobin.class.getName()));
        // A policy is not Serializable: it is read in the server's JVM.
        assertTrue(container.getBean().getPolicy("dummy_registry") instanceof FirstAvailable);
    }

    @Test
    public void servers() throws Exception {
        // Removed again right away so the only server is not left black-listed for other tests.
        view.addServerToBlackList(server);
        assertTrue(view.isServerBlackListed(server));
        view.removeServerFromBlackList(server);
        assertFalse(view.isServerBlackListed(server));
        view.setLoadFactor(server, 42);
        assertEquals(42, view.getLoadFactor(server));
        // The container registers exactly one JRMP server, so the set holds just that id.
        assertEquals(Collections.singleton(server), view.getServerRefs("jrmp"));
        assertEquals(server, view.getRefOnLocalRegistry("jrmp"));
        assertTrue(view.getServerObjectForProtocol("jrmp", "a").isEmpty());
    }

    @Test
    public void protocols() throws Exception {
        assertEquals(Collections.singleton("jrmp"), view.getProtocols());
        assertEquals(Collections.singletonList("rmi://localhost:1099"), view.getProviderURLs("jrmp"));
        assertEquals("org.ow2.carol.jndi.spi.JRMPContextWrapperFactory", view.getInitialContextFactoryName("jrmp"));
        assertEquals("service:jmx:rmi:///jndi/rmi://localhost:1099/cmi_connector",
                view.getJMXServiceURL("jrmp").toString());
        assertTrue(view.getInetAddress().isLoopbackAddress());
        assertEquals(0, view.getNbClientsConnectedToProvider());
        assertEquals(view.getUUID(), view.getSessionId().getClientId());
        assertFalse(view.isReplicationManagerStarted());
    }

    @Test
    public void poolsAndRefreshDelay() throws Exception {
        // Added and then removed, so "a" is not left marked for emptying.
        view.addPoolToEmpty("a");
        assertTrue(view.isPoolToEmpty("a"));
        view.removePoolToEmpty("a");
        assertFalse(view.isPoolToEmpty("a"));
        // The configuration crosses RMI by value, so reading max back checks the round trip
        // through the bean.
        PoolConfiguration conf = new PoolConfiguration();
        conf.setMax(7);
        view.setPoolConfiguration("a", conf);
        assertEquals(7, view.getPoolConfiguration("a").getMax());
        view.setDelayToRefresh(1234);
        assertEquals(1234, view.getDelayToRefresh());
    }

    @Test
    public void unknownObjectGivesCMIsOwnException() throws Exception {
        try {
            // The container's invoker unwraps InvocationTargetException to its cause, so CMI's
            // exception reaches the caller instead of a reflection wrapper.
            view.getBusinessName("nothing");
            fail();
        } catch (ObjectNotFoundException e) {
            assertTrue(e.getMessage().contains("nothing"));
        }
    }

    @Test
    public void beanFollowsCMIsService() throws Exception {
        // With the OSGi service gone the bean has no manager, which the view surfaces as a
        // NullPointerException.
        container.unregisterService();
        try {
            view.getObjectNames();
            fail();
        } catch (NullPointerException e) {
            // the bean let go of the service
        } finally {
            // Re-registered in finally so a failure here does not leave later tests without the
            // service.
            container.registerService();
        }
        assertTrue(view.getObjectNames().contains("a"));
        // A bean that starts before CMI's service waits for it.
        container.unregisterService();
        // Restarts the very bean instance that the remote view invokes, so the following lookup
        // goes through the restarted bean.
        container.getBean().stop();
        container.getBean().start();
        container.registerService();
        assertTrue(view.getObjectNames().contains("a"));
    }
}
