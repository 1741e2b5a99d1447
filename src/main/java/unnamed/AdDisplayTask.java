/*
 * When the timer fires, puts the canvas into state 0, marks the game finished, drops the cached
 * data and shuts the ad client down, then fills a configuration table and asks for the
 * end-of-session ad. Exceptions are printed and swallowed, which keeps the Timer thread alive.
 */
package unnamed;

import java.util.Hashtable;
import java.util.TimerTask;

final class AdDisplayTask extends TimerTask
{

	AdDisplayTask(Midlet owner)
	{
		this.midlet = owner;
	}

	public final void run()
	{
		try
		{
			(Midlet.getCanvas(this.midlet)).setState(0);
			GameCanvas.finished = true;
			GameCanvas.cachedData = null;
			

			AdClient.instance.shutdown();
		
			vservConfigHashTable = new Hashtable();
			vservConfigHashTable.put("showAt", "both");
			vservConfigHashTable.put("appId_end", "YOUR_APP_ID");
			vservConfigHashTable.put("categoryId", "18");
			vservConfigHashTable.put("viewMandatory_end", "true");
			VSERV_BCI_CLASS_000 vserv_bci_class_000 = new VSERV_BCI_CLASS_000(midlet, vservConfigHashTable);
			vserv_bci_class_000.showAtEnd();
		
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
	}

	private final Midlet midlet;
	static Hashtable vservConfigHashTable;
}
