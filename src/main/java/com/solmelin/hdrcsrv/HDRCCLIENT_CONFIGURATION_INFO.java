package com.solmelin.hdrcsrv;

/**
 * Passed to JNICalls.configureClient. Both fields have no defaults and start null.
 */
public class HDRCCLIENT_CONFIGURATION_INFO {
	public HDRCCLIENT_CONFIGURATION_INFO() {
	}
	
	/**
	 * the plugin files as seen from the client computer
	 */
    public String StreamPluginLocal;
    
    /**
     * the plugin files as seen from server computer
     */
    public String StreamPluginRemote; 
}
// End of HDRCCLIENT_CONFIGURATION_INFO.java
