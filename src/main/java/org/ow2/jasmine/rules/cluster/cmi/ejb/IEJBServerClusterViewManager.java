/*
 * Declares the remote business contract that EJBServerClusterViewManager implements and Client
 * looks up, so every method's arguments and results cross a remote call. The methods query and
 * change the cluster view: clustered objects keyed by JNDI name, per-object policy, strategy and
 * properties, pool settings, server blacklist and load factors, and per-protocol registry data.
 * Methods keyed by jndiName mostly declare ObjectNotFoundException, and those keyed by
 * protocolName mostly declare ProtocolNotFoundException.
 */
package org.ow2.jasmine.rules.cluster.cmi.ejb;

import java.net.InetAddress;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.ejb.EJBObject;
import javax.management.remote.JMXServiceURL;

import org.ow2.cmi.controller.common.ClusterViewManagerException;
import org.ow2.cmi.controller.server.ProtocolNotFoundException;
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
import org.ow2.util.pool.api.IPoolConfiguration;

/**
 * Marked remote by the bean's annotation rather than here, so parameters and return values are
 * passed by value and, under standard remote EJB rules, must be serializable.
 */
public interface IEJBServerClusterViewManager {

    /**
     * Declares ServerClusterViewManagerException, which only this method and getProviderURLs do.
     */
    void addObjectInstance(
            ClusteredObjectInfo clusteredObjectInfo, CMIReference cmiReference)
            throws ServerClusterViewManagerException;

    /**
     * Takes a JNDI name but declares no ObjectNotFoundException, as is also true of
     * removePoolToEmpty and isClustered.
     */
    void addPoolToEmpty(String jndiName);

    void addServerToBlackList(ServerRef serverRef);

    Map<String, Set<String>> getAvailablePoliciesAndStrategies();

    String getBusinessName(String jndiName) throws ObjectNotFoundException;

    Collection<CMIReference> getCMIReferences(String jndiName)
            throws ObjectNotFoundException;

    Set<String> getClusterNames();

    InetAddress getInetAddress();

    String getItfName(String jndiName) throws ObjectNotFoundException;

    JMXServiceURL getJMXServiceURL(String protocolName)
            throws ProtocolNotFoundException;

    int getNbClientsConnectedToProvider();

    Set<String> getObjectNames();

    /**
     * Overload of getObjectNames limited to one cluster name; Client uses the no-argument form.
     */
    Set<String> getObjectNames(String clusterName);

    /**
     * Keyed by protocol, yet declares ServerClusterViewManagerException instead of
     * ProtocolNotFoundException.
     */
    List<String> getProviderURLs(String protocolName)
            throws ServerClusterViewManagerException;

    ServerRef getRefOnLocalRegistry(String protocolName)
            throws ProtocolNotFoundException;

    Set<String> getServerObjectForProtocol(String protocolName,
            String objectName) throws ProtocolNotFoundException;

    Set<ServerId> getServerRefs(String protocolName)
            throws ProtocolNotFoundException;

    boolean isReplicationManagerStarted();

    boolean isServerBlackListed(ServerRef serverRef);

    void removeCMIReference(CMIReference cmiReference);

    void removePoolToEmpty(String jndiName);

    void removeServerFromBlackList(ServerRef serverRef);

    /**
     * Takes the policy and strategy class names and the properties map in one call, beside the
     * separate setters that take each alone.
     */
    void setAlgorithmForPolicy(String jndiName, String policyClassName,
            String strategyClassName,
            Map<String, Object> properties)
            throws ObjectNotFoundException;

    /**
     * No range is stated for delay; the bean passes any int through.
     */
    void setDelayToRefresh(int delay);

    void setLoadFactor(ServerRef serverRef, int loadFactor);

    void setPolicyClassName(String jndiName, String policyClassName)
            throws ObjectNotFoundException;

    void setPoolConfiguration(String jndiName,
            IPoolConfiguration poolConfig) throws ObjectNotFoundException;

    void setPropertiesForPolicy(String jndiName,
            Map<String, Object> properties) throws ObjectNotFoundException;

    void setPropertyForPolicy(String jndiName, String key, Object value)
            throws ObjectNotFoundException;

    void setStrategyClassName(String jndiName, String strategyClassName)
            throws ObjectNotFoundException;

    Set<String> getApplicationExceptionNames(String jndiName)
            throws ObjectNotFoundException;

    /**
     * Overload of getCMIReferences that also takes a protocol name, yet declares only
     * ObjectNotFoundException.
     */
    Collection<CMIReference> getCMIReferences(String jndiName, String protocolName)
            throws ObjectNotFoundException;

    String getClusterName(String jndiName)
            throws ObjectNotFoundException;

    long getDateOfProperties(String jndiName)
            throws ObjectNotFoundException;

    int getDelayToRefresh();

    String getInitialContextFactoryName(String protocolName)
            throws ProtocolNotFoundException;

    Class<?> getInterface(String jndiName)
            throws ObjectNotFoundException;

    /**
     * Keyed by ServerRef and declares ServerNotFoundException, the only method here to do so.
     */
    int getLoadFactor(ServerRef serverRef)
            throws ServerNotFoundException;

    IPolicy<CMIReference> getPolicy(String jndiName)
            throws ObjectNotFoundException;

    /**
     * Declares ClusterViewManagerException besides ObjectNotFoundException, as getStrategyClass
     * does.
     */
    Class<? extends IPolicy<?>> getPolicyClass(String jndiName)
            throws ObjectNotFoundException, ClusterViewManagerException;

    String getPolicyClassName(String jndiName)
            throws ObjectNotFoundException;

    IPoolConfiguration getPoolConfiguration(String jndiName)
            throws ObjectNotFoundException;

    Map<String, Object> getPropertiesForPolicy(String jndiName)
            throws ObjectNotFoundException;

    Object getPropertyForPolicy(String jndiName, String key)
            throws ObjectNotFoundException;

    Set<String> getProtocols();

    Class<? extends EJBObject> getRemoteClass(String jndiName)
            throws ObjectNotFoundException;

    /**
     * No-argument accessors such as this, getUUID and getInetAddress take no key and declare no
     * checked exception.
     */
    SessionId getSessionId();

    Class<? extends IStrategy<?>> getStrategyClass(String jndiName)
            throws ObjectNotFoundException, ClusterViewManagerException;

    String getStrategyClassName(String jndiName)
            throws ObjectNotFoundException;

    UUID getUUID();

    boolean hasState(String jndiName) throws ObjectNotFoundException;

    boolean isClustered(String jndiName);

    /**
     * isPoolToEmpty, hasState and isReplicated take a JNDI name and declare
     * ObjectNotFoundException, unlike isClustered above.
     */
    boolean isPoolToEmpty(String jndiName)
            throws ObjectNotFoundException;

    boolean isReplicated(String jndiName)
            throws ObjectNotFoundException;

}
