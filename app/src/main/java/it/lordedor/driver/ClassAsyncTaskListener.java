package it.lordedor.driver;

import org.json.JSONObject;

/**
 * The Interface ClassAsyncTaskListener.
 *
 * To perform listener actions when task retrieves a response
 */
public interface ClassAsyncTaskListener {

	/**
	 * On task complete.
	 *
	 * @param result the result
	 */
	public void onTaskComplete(JSONObject result);	

}
