/*
 * Stand-in for the script engine that runs custom functions, which cannot be had: it runs nothing.
 * It answers "success" with the arguments it was given, or "failure" with a message when the
 * function has no content.
 */
package standin.script;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ScriptEngineStandIn {

	private static final Logger LOGGER = Logger.getLogger(ScriptEngineStandIn.class.getName());

	private ScriptEngineStandIn() {
	}

	/** The engine's response to running the script with the arguments: {"result", "output" | "message"}. */
	public static JSONObject execute(String script, JSONObject arguments) {
		if (script == null || script.isBlank()) {
			return new JSONObject().put("result", "failure").put("message", "The function has no content");
		}
		LOGGER.log(Level.INFO, "Script of {0} characters asked to run with {1}", new Object[] {script.length(), arguments});
		return new JSONObject().put("result", "success").put("output", arguments == null ? new JSONObject() : arguments);
	}
}
