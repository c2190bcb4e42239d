// Stand-in for the Simple Facebook SDK's logout listener (com.sromku.simple.fb.listeners), which is not served.
package com.sromku.simple.fb.listeners;

public interface OnLogoutListener {

	void onLogout();
}
