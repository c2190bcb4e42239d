// Stand-in for the Simple Facebook SDK's profile listener (com.sromku.simple.fb.listeners), which is not served.
package com.sromku.simple.fb.listeners;

import com.sromku.simple.fb.entities.Profile;

public interface OnProfileListener {

	void onComplete(Profile response);
}
