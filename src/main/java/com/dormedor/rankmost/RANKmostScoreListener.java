package com.dormedor.rankmost;

/**
 * 
 * RANKmost Android Interface.
 * 
 * Listener for score results.
 * 
 */

public interface RANKmostScoreListener {

	/**Returns send score result.
	 * 
	 * status -> (Status OK, Status Error, Status Not Connected, Status User Not Found)
	 * record -> (Record Break None, Record Break Personal, Record Break Overall)
	 *  */
	public void onAction(int status, int record, String description);

}
