// Stands in for the BaasBox Android SDK and server: rights given to roles when an object is created.
package com.baasbox.android;

import java.util.HashSet;
import java.util.Set;

public class BaasACL {
	final Set<String> grants = new HashSet<String>();

	public static BaasACL grantRole(String role, Grant... grants) {
		BaasACL acl = new BaasACL();
		for (Grant g : grants) acl.grants.add("role:" + role + ":" + g);
		return acl;
	}
}
