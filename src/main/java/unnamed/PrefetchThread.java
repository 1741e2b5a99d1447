/*
 * Starts itself when constructed, then prefetches and starts one sound-manager player off the
 * caller's thread; any failure, such as a bad index, is ignored.
 */
package unnamed;

final class PrefetchThread extends Thread
{

	public PrefetchThread(SoundManager owner, int playerIndex)
	{
		soundManager = owner;
		index = playerIndex;
		start();
	}

	public final void run()
	{
		try
		{
			soundManager.players[index].prefetch();
			soundManager.players[index].start();
		}
		catch (Exception exception)
		{
		}
	}

	private int index;
	private final SoundManager soundManager;
}
