/*
 * Same periodic report of status 1, 1, 1 to the shared ad client, printing any error so the Timer
 * keeps running.
 */
package unnamed;

import java.util.TimerTask;

final class StatusUpdateTaskB extends TimerTask
{

	StatusUpdateTaskB(GameCanvas canvas)
	{
	}

	public final void run()
	{
		try
		{
			AdClient.instance.updateStatus(1, 1, 1);
		}
		catch (Throwable throwable)
		{
			System.out.println((new StringBuffer()).append("Error in IASDK.updateStatus ").append(throwable).toString());
		}
	}
}
