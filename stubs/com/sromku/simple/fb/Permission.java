// Stand-in for the Simple Facebook SDK's Permission (com.sromku.simple.fb), which is not served.
// The app names only the type Permission.Type (in OnLoginListener.onNotAcceptingPermissions).
package com.sromku.simple.fb;

public class Permission {

	public enum Type {
	}
}
