package com.bribetor.network;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class NetworkUtils {

	/**
	 * Opens the page in the browser. ActivityNotFoundException, when nothing can show it, goes to
	 * the caller.
	 */
	public static void openUrl(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
