/*
 * Stand-in for the bot server, which cannot be had: it loads no bot, but records for which help
 * desk it was asked to load one.
 */
package standin.zia;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZiaBotStandIn {

	private static final Logger LOGGER = Logger.getLogger(ZiaBotStandIn.class.getName());

	/** The help desks whose bot was asked for, in order. */
	public static final List<Long> LOADED = new CopyOnWriteArrayList<>();

	private ZiaBotStandIn() {
	}

	public static void loadBot(Long helpdeskId) {
		LOADED.add(helpdeskId);
		LOGGER.log(Level.INFO, "Bot of help desk {0} asked to load", helpdeskId);
	}
}
