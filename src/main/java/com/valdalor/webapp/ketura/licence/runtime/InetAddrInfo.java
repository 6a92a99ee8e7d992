package com.valdalor.webapp.ketura.licence.runtime;

import com.valdalor.application.ApplicationException;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.TreeSet;

/**
 * Used to obtain name of localhost that clients computers can access as a means of access for a given registration code.
 * (See method getHostNameForLicenceCheck().)  
 */
public class InetAddrInfo {

	private final static int EXIT_CODE_SUCCESS = 0;
    private final static int EXIT_APPLICATION_EXCEPTION = 1;
    private final static int EXIT_CODE_OTHER_EXCEPTION = 2;

    /**
     * These four are set once, together, in the static block. They are either all non-null or all
     * null, and every public getter depends on that.
     */
    private static String LOCAL_HOST_CANONICAL_NAME = null;
    private static String LOCAL_HOST_IP_ADDRESS = null;
    private static String LOCAL_HOST_NAME = null;
    private static Boolean IS_IP6_ADDRESS = null;
    
    static {
    	InetAddress address = null;
    	try {
    		// Runs once at class load. Canonical-name lookup may block on DNS. A failure only
    		// prints a message, which leaves all four fields null, so the public getters then
    		// throw.
    		address = InetAddrInfo.getInetAddressOfLocalHost();
    	} catch (ApplicationException e) {
			System.out.println("Application exception occured when getting host name/IP address of local host that users can access.");
    	}
    	if(address != null) {
    		LOCAL_HOST_IP_ADDRESS = address.getHostAddress();
    		LOCAL_HOST_CANONICAL_NAME = address.getCanonicalHostName();
    		LOCAL_HOST_NAME = address.getHostName();
    		IS_IP6_ADDRESS = (address instanceof Inet6Address);
    	} else {
    		LOCAL_HOST_IP_ADDRESS = null;
    		LOCAL_HOST_CANONICAL_NAME = null;
    		LOCAL_HOST_NAME = null;
    		IS_IP6_ADDRESS = null;
    	}
    }
    
    public static final String getHostNameForLicenceCheck() throws ApplicationException {
    	if(LOCAL_HOST_CANONICAL_NAME == null) {
			throw new ApplicationException( -10000, 
			"Canonical host name of local host is not available as no suitable network interface with bound IP address could be found." );
    	}
    	
    	if(LOCAL_HOST_IP_ADDRESS == null) {
			throw new ApplicationException( -10000, 
			"IP address of local host is not available as no suitable network interface with bound IP address could be found." );
    	}

    	// getCanonicalHostName returns the textual IP when reverse lookup fails. An equal value
    	// therefore means no resolvable name, and the plain host name is used instead.
    	if(LOCAL_HOST_IP_ADDRESS.equals(LOCAL_HOST_CANONICAL_NAME)) {
    	    if(LOCAL_HOST_NAME == null) {
    			throw new ApplicationException( -10000, 
    			"Host name of local host is not available as no suitable network interface with bound IP address could be found." );
    	    }
    	    
    	    return LOCAL_HOST_NAME;
    	} else {
    		return LOCAL_HOST_CANONICAL_NAME;
    	}
    }
    
	/**
	 * Retrieve IP address of local host that is best for users to use to access Ketura
	 * using a browser. This is according to the network interface that we consider
	 * is most likely an intentional configuration of the system in use.
	 * 
	 * @return
	 * @throws ApplicationException
	 */
	private static final InetAddress getInetAddressOfLocalHost() throws ApplicationException {
		// Iterate through prioritized network interfaces. If none have an address
		// we like, null is returned.
		//
		TreeSet<NetworkInterface> networkInterfaces = InetAddrInfo
				.getPrioritizedNetworkInterfacesSet();

		// All four passes run on one interface before the next is tried. Interface rank therefore
		// outweighs address quality: a link-local IPv4 on an "eth" interface wins over a global
		// IPv4 on a lower-ranked one.
		for (NetworkInterface ni : networkInterfaces) {
			InetAddress inetAddressToUse = null;
			@SuppressWarnings("unused")
			InetAddress firstInetAddress = null;

			// Use first IPv4 address for network interfaces that is not a local
			// address, nor a loopback address nor the "wildcard" address..
			//
			Enumeration<InetAddress> inetAddresses = ni.getInetAddresses();

			while (inetAddresses.hasMoreElements()) {
				InetAddress address = 
				    inetAddresses.nextElement();
				if (address instanceof Inet4Address && 
				    !address.isAnyLocalAddress() &&
				    !address.isLinkLocalAddress() && 
				    !address.isLoopbackAddress()
				) {
					inetAddressToUse = address;
					break;
				}
			}

			if (inetAddressToUse != null) {
				return inetAddressToUse;
			}

			// We allow "abnormal" IPv4 addresses (i.e. loopback or link-local)
			// if
			// there is no other option and use the first IPv4 address for network
			// interfaces that is not a local address.
			//
			inetAddresses = ni.getInetAddresses();
			while (inetAddresses.hasMoreElements()) {
				InetAddress address = 
				    inetAddresses.nextElement();
				if (address instanceof Inet4Address && !address.isAnyLocalAddress()) {
					inetAddressToUse = address;
					break;
				}
			}

			if (inetAddressToUse != null) {
				return inetAddressToUse;
			}

			// Use the first IPv6 address for network interfaces that is not a local
			// address, a link local address, or a loopback address.
			//
			inetAddresses = ni.getInetAddresses();
			while (inetAddresses.hasMoreElements()) {
				InetAddress address = 
				    inetAddresses.nextElement();
				if (address instanceof Inet6Address && 
                    !address.isAnyLocalAddress() 			        &&
				    !address.isLinkLocalAddress() 			        &&
				    !address.isLoopbackAddress() 			        &&
                    (address.getHostAddress().contains( "%" ) == false)   // true for IPv6 unsuitable as host name
				) 
				{
					inetAddressToUse = address;
					break;
				}
			}

			if (inetAddressToUse != null) {
				return inetAddressToUse;
			}

			// We allow "abnormal" IPv6 addresses on network interfaces (i.e.
			// local, loopback, or link-local) if there is no other option and use
			// the first IPv6 address for network interfaces that is not a local
			// address.
			//
			inetAddresses = ni.getInetAddresses();
			while (inetAddresses.hasMoreElements()) {
				InetAddress address = inetAddresses.nextElement();
				// Unlike the IPv4 fallback, scoped addresses stay excluded here. Most link-local
				// IPv6 addresses carry a scope, so they are usually still skipped.
				if (address instanceof Inet6Address && !address.isAnyLocalAddress()
						&& (address.getHostAddress().contains("%") == false))
				{
					inetAddressToUse = address;
					break;
				}
			}

			if (inetAddressToUse != null) {
				return inetAddressToUse;
			}
		}

		// Failed to find a suitable IP address
		return null;
	}
    
    public static String getLocalHostIPAddress( ) throws ApplicationException {
    	if(LOCAL_HOST_IP_ADDRESS == null) {
			throw new ApplicationException( -10000, 
					"IP address of local host is not available as no suitable network interface with bound IP address could be found." );
    	} else {
    		return LOCAL_HOST_IP_ADDRESS;
    	}
    }

    /**
     * @return a TreeSet which is ordered so that the most "likely" network interfaces to be used as connections are first.
     * 
     * @throws ApplicationException
     */
    private static TreeSet<NetworkInterface> getPrioritizedNetworkInterfacesSet() throws ApplicationException {
    	Enumeration<NetworkInterface> enumeration = null; 
    	
		try {
			enumeration = NetworkInterface.getNetworkInterfaces();
		} catch (SocketException e) {
			throw new ApplicationException(-10000, "Unable to retrieve list of network interfaces.");
		}
		
    	// The TreeSet treats a compare result of 0 as a duplicate. Interfaces with equal rank and
    	// equal name keep only the first added.
    	TreeSet<NetworkInterface> set = new TreeSet<NetworkInterface>(new NetworkInterfaceComparator());
    	
    	while(enumeration.hasMoreElements()) {
    		set.add(enumeration.nextElement());
    	}
    	
    	return set;
    }

    /**
     * Ranks come from getNetworkInterfacePosition. With two good prefixes, "eth*" = 0, "en*" = 1,
     * unlisted = 2 and bad = 3. A lower rank sorts first.
     */
    private static class NetworkInterfaceComparator implements Comparator<Object> {
    	private static final String []GOOD_NETWORK_INTERFACE_NAME_PREFIXES = {
    		"eth",
    		"en"
    	};
    	
    	private static final String [] BAD_NETWORK_INTERFACE_NAME_PREFIXES = {
    		"vmnet",
    		"fw",
    		"lo"
        };
        
    	private static final String [] BAD_NETWORK_INTERFACE_DISPLAY_NAME_WORDS = {
    		"vmware virtual",
    		"vmnet",
    		"tap-win32",
    		"tunnel"                  // Teredo Tunneling Pseudo-Interface
    	};
    	
    	private static boolean isBadNetworkInterfaceDisplayName(String networkInterfaceDisplayName) {
    		String lowerCaseDisplayName = networkInterfaceDisplayName.toLowerCase();
    		
    		for(int I = 0; I < InetAddrInfo.NetworkInterfaceComparator.BAD_NETWORK_INTERFACE_DISPLAY_NAME_WORDS.length; I++) {
    			if(lowerCaseDisplayName.contains(BAD_NETWORK_INTERFACE_DISPLAY_NAME_WORDS[I].toLowerCase())) {
    				return true;	
    			}    			
    		}
    		
    		return false;
    	}

    	  
    	private static boolean isBadNetworkInterfaceName(String networkInterfaceName) {
    		String lowerCaseName = networkInterfaceName.toLowerCase();
    		
    		for(int I = 0; I < InetAddrInfo.NetworkInterfaceComparator.BAD_NETWORK_INTERFACE_NAME_PREFIXES.length; I++) {
    			// Prefix match, so any name beginning with "lo" counts as bad, not only the
    			// loopback interface.
    			if(lowerCaseName.startsWith(BAD_NETWORK_INTERFACE_NAME_PREFIXES[I].toLowerCase())) {
    				return true;	
    			}    			
    		}
    		
    		return false;
    	}

    	@Override
		public int compare(Object obj1, Object obj2) {
			assert obj1 instanceof NetworkInterface;
			assert obj2 instanceof NetworkInterface;
			
			int pos1 = getNetworkInterfacePosition(obj1); 
			int pos2 = getNetworkInterfacePosition(obj2);
			
			// Ties in rank fall back to name order so iteration is deterministic. For example,
			// "en0" sorts before "en1".
			if(pos1 == pos2) {
    			// Network interfaces are equivalent, sort by by name so that we get a deterministic sort order
    			//
				String name1 = ((NetworkInterface)obj1).getName();
				String name2 = ((NetworkInterface)obj2).getName();
				return name1.compareTo(name2); 
			}
			
			// Smaller positions in collection are "better" to use
			return pos1 - pos2;
		}
		
		private int getNetworkInterfacePosition(Object networkInterfaceObject) {
    		int length = InetAddrInfo.NetworkInterfaceComparator.GOOD_NETWORK_INTERFACE_NAME_PREFIXES.length; 
    		NetworkInterface ni = (NetworkInterface)networkInterfaceObject;
    		String networkInterfaceName = ni.getName().toLowerCase();
		    	
    		// Bad checks run before good prefixes. An "en" or "eth" interface whose display name
    		// contains "tunnel" or "vmnet" still ranks last.
    		if(
    			isBadNetworkInterfaceName(networkInterfaceName) || 
    			isBadNetworkInterfaceDisplayName(ni.getDisplayName())
  		    ) {
				return length + 1; // Above ones
    		}
		    	
    		// Array order sets the rank, so reordering the prefixes changes which interface is
    		// preferred.
    		for(int I = 0; I < InetAddrInfo.NetworkInterfaceComparator.GOOD_NETWORK_INTERFACE_NAME_PREFIXES.length; I++) {
    			if(networkInterfaceName.startsWith(
    					InetAddrInfo.NetworkInterfaceComparator.GOOD_NETWORK_INTERFACE_NAME_PREFIXES[I].toLowerCase()
    			)) {
    				return I;	
    			}    			
    		}
    		
    		return length;	
		}
    }
    
    /**
     * @param portNumber of the HTTP server that will provide access to Ketura
     * @return A string that can be used to access the Ketura service under 
     *         normal circumstances from client machines in an installation.
     */
    public static final String getURIForUsersToAccessKetura(String portNumber) throws ApplicationException {
        return "http://" + getNameOrIPAddressOfLocalHost() + ":" + portNumber + "/";
    } 
	/**
	 * @return Name or IP address of the local host that the client can most likely use
	 *         to access Ketura. If the address is an IP6 address it will be
	 *         inside of brackets [] so it can be used in an URI.
	 */
    public static final String getNameOrIPAddressOfLocalHost() throws ApplicationException {
    	if(LOCAL_HOST_CANONICAL_NAME == null) {
			throw new ApplicationException( -10000, 
			"Canonical host name of local host is not available as no suitable network interface with bound IP address could be found." );
     	}
    	
    	if(LOCAL_HOST_IP_ADDRESS == null) {
			throw new ApplicationException( -10000, 
			"IP address of local host is not available as no suitable network interface with bound IP address could be found." );
     	}

    	// A dotted, non-".local" canonical name is treated as a routable name. An IPv4 literal
    	// also passes this test and is returned as is, since it equals the IP.
    	if(LOCAL_HOST_CANONICAL_NAME.contains(".") && LOCAL_HOST_CANONICAL_NAME.endsWith(".local") == false) {
    	    return LOCAL_HOST_CANONICAL_NAME;
    	} else {
        	// Safe to unbox because IS_IP6_ADDRESS is null only when the strings checked above are
        	// null. IPv6 literals need brackets in a URI, for example "2001:db8::5" becomes
        	// "[2001:db8::5]".
        	if(IS_IP6_ADDRESS) {
    	    	return "[" + LOCAL_HOST_IP_ADDRESS + "]";    		
    	    } else {
    	    	return LOCAL_HOST_IP_ADDRESS;
    	    }
    	}
    }

    /**
     * @param portNumber of the HTTP server that will provide access to Ketura
     * @return a URL that can safely be used as a link action from a Start
     *         Menu shortcut or desktop shortcut to the Ketura service from the
     *         server host machine.
     */
    public static final String getURIForStartMenuShortcut(String portNumber) throws ApplicationException {
    	if(LOCAL_HOST_CANONICAL_NAME == null) {
			throw new ApplicationException( -10000, 
			"Canonical host name of local host is not available as no suitable network interface with bound IP address could be found." );
     	}
    	
    	if(LOCAL_HOST_IP_ADDRESS == null) {
			throw new ApplicationException( -10000, 
			"IP address of local host is not available as no suitable network interface with bound IP address could be found." );
     	}

    	// If we get a fully-qualified, non-".local" host name for the machine we will
    	// use that, otherwise fall back to localhost.
    	
    	if(LOCAL_HOST_IP_ADDRESS.equals(LOCAL_HOST_CANONICAL_NAME) == false &&
           LOCAL_HOST_CANONICAL_NAME.contains(".") &&
           LOCAL_HOST_CANONICAL_NAME.endsWith(".local") == false) {
    		return "http://" + LOCAL_HOST_CANONICAL_NAME + ":" + portNumber + "/";
    	} else {
    		return "http://localhost:" + portNumber + "/";
    	}
    }
    
    public static void main(String[] args) {
		// Any argument count other than one prints usage and exits with success, not an error
		// code.
		if(args == null || args.length != 1 || args[0].equals("--help")) {
			System.out.println("InetAddrInfo [portnumber | --help]");
		    System.exit( EXIT_CODE_SUCCESS );
			
		} else {
			try {
				System.out.println("URIForUsersToAccessKetura=" + getURIForUsersToAccessKetura(args[0]));
				System.out.println("URIForStartMenuShortcut=" + getURIForStartMenuShortcut(args[0]));
			} catch (ApplicationException ex) {
				// Exit code 1 is for ApplicationException and 2 for anything else, so calling
				// scripts can tell the two apart.
				ex.printStackTrace();
				System.exit( EXIT_APPLICATION_EXCEPTION );
			} catch (Exception ex) {
				ex.printStackTrace();
			    System.exit( EXIT_CODE_OTHER_EXCEPTION );
			}
		    System.exit( EXIT_CODE_SUCCESS );
		}
	}
}
