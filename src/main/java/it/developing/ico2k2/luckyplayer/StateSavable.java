/*
 * Declares saveState, which writes an object's state into a given Bundle.
 */
package it.developing.ico2k2.luckyplayer;

import android.os.Bundle;

public interface StateSavable
{
	public void saveState(Bundle bundle);
}
