/*
 * Exposes a ServerClusterViewManager, taken from the OSGi service registry, to remote EJB clients
 * by forwarding every interface call to it. start runs after injection: it registers a service
 * listener and then fetches any service already present, so the current instance lands in one
 * volatile field. The listener swaps that field as the service registers or unregisters. Every
 * business method reads the field once and forwards its arguments, return value and checked
 * exceptions unchanged, so a call works only while a service is bound. stop removes the listener
 * and then releases the held reference.
 */
package org.ow2.jasmine.rules.cluster.cmi.ejb;

import java.net.InetAddress;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ejb.EJBObject;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.management.remote.JMXServiceURL;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.ow2.cmi.controller.common.ClusterViewManagerException;
import org.ow2.cmi.controller.server.ProtocolNotFoundException;
import org.ow2.cmi.controller.server.ServerClusterViewManager;
import org.ow2.cmi.controller.server.ServerClusterViewManagerException;
import org.ow2.cmi.ha.SessionId;
import org.ow2.cmi.info.ClusteredObjectInfo;
import org.ow2.cmi.lb.policy.IPolicy;
import org.ow2.cmi.lb.strategy.IStrategy;
import org.ow2.cmi.reference.CMIReference;
import org.ow2.cmi.reference.ObjectNotFoundException;
import org.ow2.cmi.reference.ServerId;
import org.ow2.cmi.reference.ServerNotFoundException;
import org.ow2.cmi.reference.ServerRef;
import org.ow2.easybeans.osgi.annotation.OSGiResource;
import org.ow2.util.pool.api.IPoolConfiguration;

/**
 * Stateless, so the container may create and pool several instances; each one runs its own start
 * and stop and holds its own listener and service handle.
 */
@Stateless
@Remote(IEJBServerClusterViewManager.class)
public class EJBServerClusterViewManager implements IEJBServerClusterViewManager {

    /**
     * Injected by the container before start runs; start and stop both dereference it, so both
     * need it set.
     */
    @OSGiResource
    private BundleContext bundleContext = null;
    /**
     * Written from the listener callback and read by business calls on request threads; volatile
     * makes each swap visible to those readers.
     */
    private volatile ServerClusterViewManager clusterViewManager;
    /**
     * Reference whose service is held through getService; stop releases it with ungetService.
     */
    private ServiceReference clusterViewManagerReference;
    /**
     * Kept so stop can remove the same listener object that start added.
     */
    private ServiceListener clusterViewManagerListener;

    /**
     * Runs once per instance after injection; leaves clusterViewManager null when no matching
     * service is registered yet, and the listener fills it in later.
     */
    @PostConstruct
    public void start() {
        // The filter below limits this listener to ServerClusterViewManager registrations, and the
        // listener keeps the field in step with the registry.
        clusterViewManagerListener = new ServiceListener() {
            @Override
            public void serviceChanged(ServiceEvent event) {
                ServiceReference ref = event.getServiceReference();
                switch (event.getType()) {
                // A newly registered service replaces whatever reference and service were held, so
                // the latest registration wins.
                case ServiceEvent.REGISTERED:
                    clusterViewManagerReference = ref;
                    clusterViewManager = (ServerClusterViewManager) bundleContext.getService(ref);
                    break;
                // The field is cleared before ungetService, so business calls stop reaching the
                // service while it is being withdrawn; other event types are ignored.
                case ServiceEvent.UNREGISTERING:
                    clusterViewManager = null;
                    bundleContext.ungetService(ref);
                    break;
                }
            }
        };
        // The listener goes in before the initial lookup, so a service registered between the two
        // steps still raises an event instead of being missed.
        try {
            bundleContext.addServiceListener(clusterViewManagerListener, 
                    "(objectClass=" + ServerClusterViewManager.class.getName() + ")");
        } catch (InvalidSyntaxException e) {
            // The filter is built from a class name; the exception is only printed, and start goes
            // on to the direct lookup.
            e.printStackTrace();
        }
        // Picks up a service that registered before the listener existed, which no event would
        // report.
        clusterViewManagerReference = bundleContext.getServiceReference(ServerClusterViewManager.class.getName());
        // A null reference means no service yet; the field stays as it is until a REGISTERED event
        // arrives.
        if (clusterViewManagerReference != null) {
            clusterViewManager = (ServerClusterViewManager) bundleContext.getService(clusterViewManagerReference);
        }
    }

    /**
     * Order matters: the listener is removed first so no event can re-acquire the service after it
     * is released below.
     */
    @PreDestroy
    public void stop() {
        // Guards against stop running on an instance whose start never ran.
        if(clusterViewManagerListener != null) {
            bundleContext.removeServiceListener(clusterViewManagerListener);
        }
        // Balances the getService done in start or by the listener for this reference.
        if(clusterViewManagerReference != null) {
            bundleContext.ungetService(clusterViewManagerReference);
        }
    }

    /**
     * Like every method below, this needs a bound service; the checked
     * ServerClusterViewManagerException from the service passes through unchanged.
     */
    @Override
    public void addObjectInstance(
            ClusteredObjectInfo clusteredObjectInfo, CMIReference cmiReference)
            throws ServerClusterViewManagerException {
        clusterViewManager.addObjectInstance(clusteredObjectInfo, cmiReference);
    }

    /**
     * Forwards the JNDI name as given, with no check here for null or unknown names.
     */
    @Override
    public void addPoolToEmpty(String jndiName) {
        clusterViewManager.addPoolToEmpty(jndiName);
    }

    @Override
    public void addServerToBlackList(ServerRef serverRef) {
        clusterViewManager.addServerToBlackList(serverRef);
    }

    /**
     * This bean returns the service's map directly, without copying or filtering it.
     */
    @Override
    public Map<String, Set<String>> getAvailablePoliciesAndStrategies() {
        return clusterViewManager.getAvailablePoliciesAndStrategies();
    }

    @Override
    public String getBusinessName(String jndiName)
            throws ObjectNotFoundException {
        return clusterViewManager.getBusinessName(jndiName);
    }

    @Override
    public Collection<CMIReference> getCMIReferences(String jndiName)
            throws ObjectNotFoundException {
        return clusterViewManager.getCMIReferences(jndiName);
    }

    @Override
    public Set<String> getClusterNames() {
        return clusterViewManager.getClusterNames();
    }

    @Override
    public InetAddress getInetAddress() {
        return clusterViewManager.getInetAddress();
    }

    @Override
    public String getItfName(String jndiName) throws ObjectNotFoundException {
        return clusterViewManager.getItfName(jndiName);
    }

    /**
     * ProtocolNotFoundException from the service reaches the remote caller as declared.
     */
    @Override
    public JMXServiceURL getJMXServiceURL(String protocolName)
            throws ProtocolNotFoundException {
        return clusterViewManager.getJMXServiceURL(protocolName);
    }

    @Override
    public int getNbClientsConnectedToProvider() {
        return clusterViewManager.getNbClientsConnectedToProvider();
    }

    /**
     * Source of the list that Client prints.
     */
    @Override
    public Set<String> getObjectNames() {
        return clusterViewManager.getObjectNames();
    }

    /**
     * Overload narrowed to one cluster name; the argument is forwarded unchecked.
     */
    @Override
    public Set<String> getObjectNames(String clusterName) {
        return clusterViewManager.getObjectNames(clusterName);
    }

    @Override
    public List<String> getProviderURLs(String protocolName)
            throws ServerClusterViewManagerException {
        return clusterViewManager.getProviderURLs(protocolName);
    }

    @Override
    public ServerRef getRefOnLocalRegistry(String protocolName)
            throws ProtocolNotFoundException {
        return clusterViewManager.getRefOnLocalRegistry(protocolName);
    }

    @Override
    public Set<String> getServerObjectForProtocol(String protocolName,
            String objectName) throws ProtocolNotFoundException {
        return clusterViewManager.getServerObjectForProtocol(protocolName, objectName);
    }

    @Override
    public Set<ServerId> getServerRefs(String protocolName)
            throws ProtocolNotFoundException {
        return clusterViewManager.getServerRefs(protocolName);
    }

    @Override
    public boolean isReplicationManagerStarted() {
        return clusterViewManager.isReplicationManagerStarted();
    }

    @Override
    public boolean isServerBlackListed(ServerRef serverRef) {
        return clusterViewManager.isServerBlackListed(serverRef);
    }

    @Override
    public void removeCMIReference(CMIReference cmiReference) {
        clusterViewManager.removeCMIReference(cmiReference);
    }

    @Override
    public void removePoolToEmpty(String jndiName) {
        clusterViewManager.removePoolToEmpty(jndiName);
    }

    @Override
    public void removeServerFromBlackList(ServerRef serverRef) {
        clusterViewManager.removeServerFromBlackList(serverRef);
    }

    /**
     * Forwards policy, strategy and properties in one call, rather than through the separate
     * setters below.
     */
    @Override
    public void setAlgorithmForPolicy(String jndiName, String policyClassName,
            String strategyClassName,
            Map<String, Object> properties)
            throws ObjectNotFoundException {
        clusterViewManager.setAlgorithmForPolicy(jndiName, policyClassName, 
                strategyClassName, properties);
    }

    /**
     * No range check on delay here; any int, zero or negative included, reaches the service.
     */
    @Override
    public void setDelayToRefresh(int delay) {
        clusterViewManager.setDelayToRefresh(delay);
    }

    /**
     * loadFactor is forwarded without bounds checking, like delay above.
     */
    @Override
    public void setLoadFactor(ServerRef serverRef, int loadFactor) {
        clusterViewManager.setLoadFactor(serverRef, loadFactor);
    }

    @Override
    public void setPolicyClassName(String jndiName, String policyClassName)
            throws ObjectNotFoundException {
        clusterViewManager.setPolicyClassName(jndiName, policyClassName);
    }

    @Override
    public void setPoolConfiguration(String jndiName,
            IPoolConfiguration poolConfig) throws ObjectNotFoundException {
        clusterViewManager.setPoolConfiguration(jndiName, poolConfig);
    }

    /**
     * The properties map is handed over as received; this bean does not inspect its keys.
     */
    @Override
    public void setPropertiesForPolicy(String jndiName,
            Map<String, Object> properties) throws ObjectNotFoundException {
        clusterViewManager.setPropertiesForPolicy(jndiName, properties);
    }

    @Override
    public void setPropertyForPolicy(String jndiName, String key, Object value)
            throws ObjectNotFoundException {
        clusterViewManager.setPropertyForPolicy(jndiName, key, value);
    }

    @Override
    public void setStrategyClassName(String jndiName, String strategyClassName)
            throws ObjectNotFoundException {
        clusterViewManager.setStrategyClassName(jndiName, strategyClassName);
    }

    @Override
    public Set<String> getApplicationExceptionNames(String jndiName)
            throws ObjectNotFoundException {
        return clusterViewManager.getApplicationExceptionNames(jndiName);
    }

    @Override
    public Collection<CMIReference> getCMIReferences(String jndiName, String protocolName)
            throws ObjectNotFoundException {
        return clusterViewManager.getCMIReferences(jndiName, protocolName);
    }

    @Override
    public String getClusterName(String jndiName)
            throws ObjectNotFoundException {
        return clusterViewManager.getClusterName(jndiName);
    }

    @Override
    public long getDateOfProperties(String jndiName)
            throws ObjectNotFoundException {
        return clusterViewManager.getDateOfProperties(jndiName);
    }

    @Override
    public int getDelayToRefresh() {
        return clusterViewManager.getDelayToRefresh();
    }

    @Override
    public String getInitialContextFactoryName(String protocolName)
            throws ProtocolNotFoundException {
        return clusterViewManager.getInitialContextFactoryName(protocolName);
    }

    @Override
    public Class<?> getInterface(String jndiName)
            throws ObjectNotFoundException {
        return clusterViewManager.getInterface(jndiName);
    }

    @Override
    public int getLoadFactor(ServerRef serverRef)
            throws ServerNotFoundException {
        return clusterViewManager.getLoadFactor(serverRef);
    }

    @Override
    public IPolicy<CMIReference> getPolicy(String jndiName)
            throws ObjectNotFoundException {
        return clusterViewManager.getPolicy(jndiName);
    }

    /**
     * Declares ClusterViewManagerException besides ObjectNotFoundException; both pass through from
     * the service.
     */
    @Override
    public Class<? extends IPolicy<?>> getPolicyClass(String jndiName)
            throws ObjectNotFoundException, ClusterViewManagerException {
        return clusterViewManager.getPolicyClass(jndiName);
    }

    @Override
    public String getPolicyClassName(String jndiName)
            throws ObjectNotFoundException {
        return clusterViewManager.getPolicyClassName(jndiName);
    }

    @Override
    public IPoolConfiguration getPoolConfiguration(String jndiName)
            throws ObjectNotFoundException {
        return clusterViewManager.getPoolConfiguration(jndiName);
    }

    @Override
    public Map<String, Object> getPropertiesForPolicy(String jndiName)
            throws ObjectNotFoundException {
        return clusterViewManager.getPropertiesForPolicy(jndiName);
    }

    @Override
    public Object getPropertyForPolicy(String jndiName, String key)
            throws ObjectNotFoundException {
        return clusterViewManager.getPropertyForPolicy(jndiName, key);
    }

    @Override
    public Set<String> getProtocols() {
        return clusterViewManager.getProtocols();
    }

    @Override
    public Class<? extends EJBObject> getRemoteClass(String jndiName)
            throws ObjectNotFoundException {
        return clusterViewManager.getRemoteClass(jndiName);
    }

    @Override
    public SessionId getSessionId() {
        return clusterViewManager.getSessionId();
    }

    /**
     * Same two checked exceptions as getPolicyClass, passed through unchanged.
     */
    @Override
    public Class<? extends IStrategy<?>> getStrategyClass(String jndiName)
            throws ObjectNotFoundException, ClusterViewManagerException {
        return clusterViewManager.getStrategyClass(jndiName);
    }

    @Override
    public String getStrategyClassName(String jndiName)
            throws ObjectNotFoundException {
        return clusterViewManager.getStrategyClassName(jndiName);
    }

    @Override
    public UUID getUUID() {
        return clusterViewManager.getUUID();
    }

    @Override
    public boolean hasState(String jndiName) throws ObjectNotFoundException {
        return clusterViewManager.hasState(jndiName);
    }

    /**
     * Unlike most name-keyed lookups here, this declares no checked exception for the name.
     */
    @Override
    public boolean isClustered(String jndiName) {
        return clusterViewManager.isClustered(jndiName);
    }

    @Override
    public boolean isPoolToEmpty(String jndiName)
            throws ObjectNotFoundException {
        return clusterViewManager.isPoolToEmpty(jndiName);
    }

    /**
     * Like the others, this reads clusterViewManager once per call, so two calls in a row may
     * reach different services, or none, if the registry changes between them.
     */
    @Override
    public boolean isReplicated(String jndiName)
            throws ObjectNotFoundException {
        return clusterViewManager.isReplicated(jndiName);
    }

}
