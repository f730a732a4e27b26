package com.mivorio.dev137436.app218623;

import android.content.Context;
import android.widget.Toast;

public class Market128324 {

	public void runIntent(Context context) {
		String intentLink = context.getApplicationContext().getResources().getString(R.string.Market128324_sublink);
		if (MarketHelper.isAmazon()) {
			String amazonPath = MarketHelper.getAmazonPath(intentLink);
			if (amazonPath.length() > 0) {
				MarketHelper.openLink(context, "amzn://apps/" + amazonPath,
						"http://www.amazon.com/gp/mas/dl/" + amazonPath);
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if (MarketHelper.isCustomMarket()) {
			String customLink = MarketHelper.getCustomMarketLink(context, intentLink);
			if (customLink != null && !customLink.equals("")) {
				MarketHelper.openLink(context, customLink, customLink);
			}
		} else {
			String url;
			// Links starting with "details?" or "developer?" go under the apps/ path. All others,
			// such as a search query, are appended to the store root.
			if (intentLink.startsWith("details?") || intentLink.startsWith("developer?")) {
				url = "http://play.google.com/store/apps/";
			} else {
				url = "http://play.google.com/store/";
			}
			url += intentLink;
			MarketHelper.openLink(context, "market://" + intentLink, url);
		}
	}

}
