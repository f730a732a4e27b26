package com.mivorio.dev137436.app218623;

import android.content.Context;
import android.widget.Toast;

public class Market128323 {

	public void runIntent(Context context) {
		String intentLink = context.getApplicationContext().getResources().getString(R.string.Market128323_sublink);
		// An empty Amazon path shows a toast instead of opening a link.
		if (MarketHelper.isAmazon()) {
			String number = MarketHelper.getAmazonPath(intentLink);
			if (number.length() > 0) {
				MarketHelper.openLink(context, "amzn://apps/" + number,
						"http://www.amazon.com/gp/mas/dl/" + number);
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if (MarketHelper.isCustomMarket()) {
			String number = MarketHelper.getCustomMarketLink(context, intentLink);
			// The custom link serves as both links. A null or empty result does nothing, with no
			// message.
			if (number != null && !number.equals("")) {
				MarketHelper.openLink(context, number, number);
			}
		} else {
			String url;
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
