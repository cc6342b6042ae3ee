/*
 * Stand-in for the mobile push service that sends alerts to the users' phones, which cannot be
 * had: it logs each alert with the user it is for and the devices it leaves out.
 */
package standin.push;

import java.util.logging.Logger;

import org.json.JSONObject;

public class MobilePushStandIn {

	private static final Logger LOGGER = Logger.getLogger(MobilePushStandIn.class.getName());

	private MobilePushStandIn() {
	}

	public static void push(JSONObject alert) {
		LOGGER.info("Push to the devices of user " + alert.getJSONObject("userdetails").get("userid") + ", leaving out "
				+ alert.optJSONArray("ignore_mobile_devices") + ": " + alert.getString("description"));
	}
}
