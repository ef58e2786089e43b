package com.xyz.stub.server;

import java.util.Map;

/**
 * Part of the stand-in web service (see StubServer): users' brokers (Store.Biz of kind "broker"),
 * kept and answered as shops are (see Shops): a draft prepared for the caller, its name,
 * description, category and contacts, place, pay account and logo, its deposit and its opening
 * (only from a payment the store holds as paid), who follows it, and the lists of brokers.
 */
class Brokers {
	static final String BROKER = "broker";

	static void addRoutes(Map<String, StubServer.Handler> routes) {
		routes.put("/sh/addbroker", c -> Shops.prepare(c, BROKER));            // BrokerAccountActivity (PreAddBrokerWS)
		// BrokerAccountActivity, BrokerSettingsActivity, BrokerLocSetActivity,
		// BrokerPayAccountSettingsActivity (MyBrokerWS)
		routes.put("/sh/mybroker", Shops::mine);
		routes.put("/sh/savebrokerinfo", c -> Shops.saveInfo(c, BROKER));      // BrokerSettingsActivity
		routes.put("/sh/savebrokerloc", Shops::saveLocation);                 // BrokerLocSetActivity
		routes.put("/sh/savebrokerpayaccount", Shops::savePayAccount);        // BrokerPayAccountSettingsActivity
		routes.put("/sh/uplbrokerlogo", Shops::uploadLogo);                   // broker.LogoUploadDirPhotosActivity (upload)
		routes.put("/sh/savebrokerdeposit", Shops::saveDeposit);              // BrokerDepositSettingsActivity
		routes.put("/sh/openbroker", c -> Shops.open(c, BROKER));             // BrokerAddedActivity (OpenBrokerWS)
		routes.put("/sh/followunfollowbroker", Shops::follow);                // BrokerHomeActivity (FollowBrokerWS)
		routes.put("/sh/brokerlist", c -> Shops.list(c, BROKER, "keywords")); // BrokerHomeActivity (SearchBrokersWS)
		routes.put("/sh/myfollowingbrokers", c -> Shops.following(c, BROKER)); // BrokerHomeActivity
		routes.put("/sh/mybrokerlist", c -> Shops.owned(c, BROKER));          // MyBrokersActivity (MyBrokersWS)
	}
}
