package com.dorbeno.install;

import android.content.Context;

import com.dorbeno.policy.PolicyServices;
import com.dorbeno.util.CommandManager;
import com.dorbeno.util.CsLogger;
import com.dorbeno.util.CsUtils;
import com.dorbeno.util.DownloadCommand;
import com.dorbeno.util.ListUtils;
import com.dorbeno.util.Predicate;

import java.util.ArrayList;
import java.util.List;

/*
 * class to take care of down-loading and installation sequence according to a policy handled in services.
 */
public final class DownloadSequenceManager
{
	/**
	 * Created lazily by getInstance; the constructor is private.
	 */
	private static DownloadSequenceManager instance;

	/**
	 * Picks the selection strategy in startNextDownloads. getInstance always sets
	 * POLICY_OPTIMIZED, and nothing shown changes it.
	 */
	private DownloadPolicy downloadPolicy = DownloadPolicy.POLICY_OPTIMIZED;

	private static Context appContext = null;

	/**
	 * Must be set before the first optimized lookup that runs without a mock, because
	 * PolicyServices is built from this context.
	 */
	public static void setAppContext(Context ctx)
	{
		appContext = ctx;
	}

	// used instead of the real policy services when set
	private static PolicyServices mockPolicy;

	private DownloadSequenceManager()
	{ // singleton
	}

	/**
	 * The first call creates the instance and fixes its policy to POLICY_OPTIMIZED.
	 */
	public static DownloadSequenceManager getInstance()
	{
		if (null == instance)
		{
			instance = new DownloadSequenceManager();
			DownloadPolicy policy = DownloadPolicy.POLICY_OPTIMIZED;

			CsLogger.logVerbose("CSADownloadSequenceManager", "settings download policy :"
					+ policy);
			instance.downloadPolicy = policy;
		}
		return instance;
	}

	/**
	 * Finds next commands to start downloading and starts them.
	 */
	public synchronized void startNextDownloads()
	{
		CsLogger.logVerbose("CSADownloadSequenceManager", "startNextDownloads");
		CsLogger.logDebug("CSADownloadSequenceManager", "findNextDownloads");
		CsLogger.logVerbose("CSADownloadSequenceManager", "current Commands status: "
				+ CommandManager.getInstance().getStatusReport());

		List downloadCommands;
		// Any policy value without its own case falls back to the policy optimized selection.
		switch (downloadPolicy)
		{
		case CARELESS:
			CsLogger.logVerbose("CSADownloadSequenceManager", "returning careless downloads");
			downloadCommands = findNextCareless();
			break;
		case POLICY_OPTIMIZED:
			CsLogger.logVerbose("CSADownloadSequenceManager",
					"returning policy optimized downloads");
			downloadCommands = findPolicyOptimized();
			break;
		default:
			CsLogger.logVerbose("CSADownloadSequenceManager",
					"default, returning policy optimized downloads");
			downloadCommands = findPolicyOptimized();
			break;
		}

		// Each chosen command is handed to CommandManager. An empty list starts nothing.
		for (DownloadCommand cmd : (List<DownloadCommand>) downloadCommands)
		{
			CommandManager.getInstance().download(cmd);
		}

	}

	/**
	 * Returns the next non-market commands that fit into the free download slots.
	 */
	private List findNextCareless()
	{
		CsLogger.logVerbose("CSADownloadSequenceManager", "findNextCareless");

		List possibleCommands = new ArrayList();
		int pendingTaskSize = CommandManager.getInstance().countPendingCommands();

		CsLogger.logVerbose("CSADownloadSequenceManager", "active downloads = "
				+ pendingTaskSize);
		// at most 4 downloads run at the same time
		int nextTasksSizeToAdd = 4 - pendingTaskSize;

		List waitingInstall;
		// At most 4 downloads run at once. For example, 3 pending leaves 1 slot, and 4 or more
		// pending leaves none, so nothing is returned.
		if (nextTasksSizeToAdd > 0)
		{
			CsLogger.logVerbose("CSADownloadSequenceManager",
					"number of free downloads = " + nextTasksSizeToAdd);
			waitingInstall = CommandManager.getInstance().getAllCommands();
			// Commands whose URL is a market URL are never started by this strategy.
			waitingInstall = ListUtils.filter(waitingInstall, new Predicate() {
				@Override
				public boolean test(Object param)
				{
					DownloadCommand dc = (DownloadCommand) param;
					return !CsUtils.isMarketUrl(dc);
				}
			});
			// If all filtered commands fit, they are all returned. Otherwise only the first ones,
			// in getAllCommands order, are taken.
			if (waitingInstall.size() <= nextTasksSizeToAdd)
			{
				possibleCommands = waitingInstall;
				CsLogger.logVerbose("CSADownloadSequenceManager",
						"returning remaining install commands");
			} else
			{
				CsLogger.logVerbose("CSADownloadSequenceManager", "adding next available commands");
				int i = 0;
				while (i < nextTasksSizeToAdd)
				{
					possibleCommands.add(waitingInstall.get(i));
					i++;
				}
			}
		} else
		{
			CsLogger.logVerbose("CSADownloadSequenceManager", "no free download slots");
			// return empty List
		}

		CsLogger.logVerbose("CSADownloadSequenceManager", "next found commands : "
				+ possibleCommands);

		return possibleCommands;
	}

	/**
	 * Returns the packages in the order given by the policy, skipping those whose download has already started.
	 */
	private static ArrayList findPolicyOrderedDownloads()
	{
		// A set mockPolicy always takes precedence over a freshly built PolicyServices.
		PolicyServices ps2 = null;
		if (mockPolicy != null)
		{
			CsLogger.logVerbose("CSADownloadSequenceManager", "using mock");
			ps2 = mockPolicy;
		} else
		{
			ps2 = new PolicyServices(appContext);
		}
		List<String> pkgNames = ps2.getPackagesToDownload();
		List<String> waitingInstall = new ArrayList<String>();

		for (String pkgName : pkgNames)
		{
			DownloadCommand cmd = CommandManager.getInstance().getByPackage(pkgName);
			// A package still waits while it has no command, or while its command has downloadId
			// 0.
			if (cmd == null || cmd.downloadId == 0)
			{
				waitingInstall.add(pkgName);
			}
		}
		CsLogger.logDebug("CSADownloadSequenceManager", "ordered waiting for download: "
				+ waitingInstall);
		// The cast holds because waitingInstall was created as an ArrayList.
		return (ArrayList) waitingInstall;
	}

	/**
	 * Returns a list of download commands that are next in line to be downloaded and fit into the free download
	 * slots. Up to the first two packages of the policy order are taken first, if their download has not started
	 * yet; the remaining slots are filled with the following packages of the policy order.
	 */
	private static ArrayList findPolicyOptimized()
	{
		ArrayList possibleCommands = new ArrayList();
		List<String> ordered = findPolicyOrderedDownloads();
		int pendingTaskSize = CommandManager.getInstance().countPendingCommands();

		CsLogger.logVerbose("CSADownloadSequenceManager", "active downloads = "
				+ pendingTaskSize);
		int freeSpace = 4 - pendingTaskSize;

		if (freeSpace > 0)
		{
			int i = 0;
			int activePolicyDownloads = 0;
			// First phase looks at no more than the first two ordered packages, bounded by the
			// free slots. Only commands still to be fetched from a network URI are taken here.
			for (; i < freeSpace && i < ordered.size() && i < 2; i++)
			{
				String packageName = ordered.get(i);
				CsLogger.logVerbose("CSADownloadSequenceManager", "checking on " + packageName);
				// Stops once the number of added commands reaches the slots still free.
				if (possibleCommands.size() >= freeSpace)
				{
					CsLogger.logVerbose("CSADownloadSequenceManager",
							"no more free download slots, aborting ");
					break;
				}
				DownloadCommand command = CommandManager.getInstance().getByPackage(
						packageName);
				if (command != null && command.downloadId == 0
						&& DownloadCommand.isNetworkUri(command.uri))
				{
					possibleCommands.add(command);
					freeSpace--;
					// The second loop reserves room for ordered slots not yet used. For example,
					// with 3 free slots and one ordered hit, freeSpace becomes 2 and the second
					// loop may add only 2 - (2 - 1) = 1 more, holding one slot back.
					activePolicyDownloads++;
					CsLogger.logVerbose("CSADownloadSequenceManager",
							"found ordered command for " + packageName
									+ ", remaining slots = " + freeSpace
									+ " used ordered slots = " + activePolicyDownloads);
				}
			}
			// keep room for the ordered slots that were not used, fill the rest in policy order
			for (; freeSpace - (2 - activePolicyDownloads) > 0 && i < ordered.size(); i++)
			{
				String packageName = ordered.get(i);
				DownloadCommand command = CommandManager.getInstance().getByPackage(
						packageName);
				// Unlike the first phase, any existing command is taken here, whatever its
				// downloadId or URI.
				if (command != null)
				{
					possibleCommands.add(command);
					freeSpace--;
					CsLogger.logVerbose("CSADownloadSequenceManager",
							"found a non ordered command for " + packageName
									+ " , remaining slots = " + freeSpace);
				}
			}
			CsLogger.logDebug("CSADownloadSequenceManager", "next found commands : "
					+ possibleCommands + " free space :" + freeSpace);

			return possibleCommands;
		}
		CsLogger.logVerbose("CSADownloadSequenceManager", "no free download slots:"
				+ freeSpace);
		CsLogger.logVerbose("CSADownloadSequenceManager", "next found commands : "
				+ possibleCommands);

		// Reached only when no slot is free, so the list is empty.
		return possibleCommands;
	}

}
