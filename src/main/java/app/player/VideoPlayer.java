/*
 * Declares a checked no-player exception and a player-ready callback.
 */
package app.player;

public interface VideoPlayer
{
	class PlayerException extends Exception
	{
	}

	interface Callback
	{
		void onPlayerReady(VideoPlayer player, Player vi, boolean playerAttached);
	}
}
