package com.draberen.Pecellele;

import android.content.Context;
import android.widget.Toast;

/**
 * This class runs the intent for the runtime link
 * Googleplay_1623506544_618efb090f.
 */
public class Googleplay_1623506544_618efb090f {
	/**
	 * Runs the intent for the provided context.
	 * 
	 * @param context The context to run Googleplay_1623506544_618efb090f in.
	 */
	public void runIntent(Context context) {
		// Get a reference to application context
		Context appContext = context.getApplicationContext();

		// Get the sublink text from the resources to populate the runtime link.
		String link = appContext.getResources().getString(R.string.Googleplay_1623506544_618efb090f_sublink);

		// determine how to open the market link
		if (MarketUtils.isAmazonDevice()) {
			// Amazon device
			String sid = MarketUtils.getAmazonPath(link);
			// An empty id means no Amazon link can be built, so a toast is shown instead.
			if (sid.length() > 0) {
				MarketUtils.openLink(context,
					"amzn://apps/" + sid,
	  				 "http://www.amazon.com/gp/mas/dl/" + sid);
			}
			else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}
		else if (MarketUtils.isAlternateMarketDevice()) {
			// Device with another app market
			String sid = MarketUtils.getAlternateMarketLink(context, link);
			// Unlike the Amazon branch, a null or empty link here ends silently with no toast.
			if (sid != null && !sid.equals(""))
				MarketUtils.openLink(context, sid, sid);
			return;
		}
		else {
			// Some other device (probably 'Google Play')
			String lnk = link;
	  		// Links starting with "details?" and "developer?" go under the store apps path over
	  		// http, "dev?" goes there over https, and anything else goes under the store root.
	  		if (lnk.startsWith("details?") || lnk.startsWith("developer?"))
	  			lnk = "http://play.google.com/store/apps/" + lnk;
	  		else if (lnk.startsWith("dev?"))
	  			lnk = "https://play.google.com/store/apps/" + lnk;
	  		else
	  			lnk = "http://play.google.com/store/" + lnk;
	  		
	  		// The market scheme uses the raw sublink; only the web link carries the prefix built
	  		// above.
	  		MarketUtils.openLink(context, "market://" + link, lnk);
		}
	}
}
