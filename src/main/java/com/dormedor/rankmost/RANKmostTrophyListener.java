package com.dormedor.rankmost;

/**
 * 
 * RANKmost Android Interface.
 * 
 * Listener for trophy results.
 * 
 */

public interface RANKmostTrophyListener {

	/**
	 * Returns send trophy result.
	 * 
	 * status -> (Status OK, Status Error, Status Not Connected, Status User Not Found)
	 * completion -> (100 is done.)
	 */
	public void onAction(int status, int completion, String description);

}
