/*
 * Prints the clustered objects a server knows of: main builds a JNDI context on the multi-ORB
 * factory, looks up the remote bean and lists each name returned by getObjectNames.
 */
package org.ow2.jasmine.rules.cluster.cmi.client;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.ow2.jasmine.rules.cluster.cmi.ejb.IEJBServerClusterViewManager;

/**
 * Determine the clustered objects through the EJB part.  
 */
public class Client {

    public static void main(final String[] args) throws Exception {
        Hashtable<String, Object> env = new Hashtable<String, Object>(1);
        env.put(Context.INITIAL_CONTEXT_FACTORY, "org.ow2.carol.jndi.spi.MultiOrbInitialContextFactory");
        Context initialContext = new InitialContext(env);
        // The bound name joins the bean class name, "_", the remote interface name and "@Remote";
        // a failed lookup or a failed cast propagates out of main.
        Object clusterViewManager = initialContext.lookup("org.ow2.jasmine.rules.cluster.cmi.ejb.EJBServerClusterViewManager_" + IEJBServerClusterViewManager.class.getName() + "@Remote");
        System.out.println("Clustered objects:");
        for(String objectName : ((IEJBServerClusterViewManager) clusterViewManager).getObjectNames()) {
            System.out.println("* " + objectName);
        }
    }
    
    
}
