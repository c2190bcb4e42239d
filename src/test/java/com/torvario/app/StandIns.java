package com.torvario.app;

import android.content.pm.Signature;

import org.robolectric.RuntimeEnvironment;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.torvario.utils.MyConstant;

import static org.robolectric.Shadows.shadowOf;

/** Starts, once, the servers that stand in for the mail provider and YouTube's thumbnails on this machine (the Twitter one: TwitterServer.start()). */
public class StandIns {

	public static GreenMail mail;

	public static synchronized void start() throws Exception {
		// the host's part: an installed app is signed
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
				RuntimeEnvironment.getApplication().getPackageName()).signatures = new Signature[] { new Signature("00") };
		if (mail == null) {
			mail = new GreenMail(new ServerSetup(MyConstant.SMTP_PORT, MyConstant.SMTP_HOST, ServerSetup.PROTOCOL_SMTP))
					.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
			mail.start();
		}
		com.youtubestandin.ThumbnailServer.start();
	}
}
