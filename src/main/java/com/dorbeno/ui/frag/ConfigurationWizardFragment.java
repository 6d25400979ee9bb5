/*
 * Lists configuration items, each in a header row that redraws when its item reports a change, and
 * lets the user finish, postpone or permanently decline. Static helpers let other code decide
 * whether to launch the wizard. shouldShowWizard needs the never flag unset, the sandbox ready and
 * at least one available, unconfigured item, and it rate-limits using lastCheckTime, which
 * onResume stamps. recordConfigurationHash hashes the items' versions and clears the never flag
 * when that hash changes, so a declined wizard can come back after the configuration changes.
 */
package com.dorbeno.ui.frag;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dorbeno.csshared.Prefs;
import com.dorbeno.csshared.SandboxServiceClient;
import com.dorbeno.csui.logging.LoggingFragment;
import com.dorbeno.mgmt.LayoutIds2;
import com.dorbeno.mgmt.ViewIds;
import com.dorbeno.install.PackageManagerBase;
import com.dorbeno.ui.ConfigurationWizardActivity;
import com.dorbeno.ui.widgets.FragmentHeaderLayout;
import com.dorbeno.util.CsLogger;
import com.dorbeno.util.CsUtils;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class ConfigurationWizardFragment extends LoggingFragment
{

	/**
	 * Built once per view in onCreateView; onResume walks this list, so it relies on onCreateView
	 * having run first.
	 */
	private List<ConfigItem>	options;
	/**
	 * Keys are the same instances held in options, so onResume can look up each item's row and
	 * refresh it.
	 */
	private Map	<ConfigItem, FragmentHeaderLayout>	optionViews;
	private Button				notNowButton;
	private Button				neverButton;
	private Button				finishButton;
	private LinearLayout		finishContainer;
	/**
	 * Static, so every instance in the process shares it; -1 means no resume has happened yet,
	 * which shouldShowWizard treats as due.
	 */
	private static long	lastCheckTime	= -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(LayoutIds2.o, container, false);

		this.options = buildOptions(getActivity());

		LinearLayout list = (LinearLayout) v.findViewById(ViewIds.z);
		optionViews = new HashMap <ConfigItem, FragmentHeaderLayout> ();

		for(final ConfigItem confItem : options)
		{

			final FragmentHeaderLayout item = new FragmentHeaderLayout(getActivity(), confItem);

			// invalidate is posted through runOnUiThread, so the row is only touched on the UI
			// thread whichever thread calls onChanged; the callback assumes the fragment is still
			// attached.
			confItem.setChangeListener(new ChangeListener()
			{

				@Override
				public void onChanged()
				{
					getActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							item.invalidate();
						}
					});
				}
			});

			list.addView(item);
			optionViews.put(confItem, item);
		}

		notNowButton = (Button) v.findViewById(ViewIds.aR);
		neverButton = (Button) v.findViewById(ViewIds.aO);
		finishContainer = (LinearLayout) v.findViewById(ViewIds.aA);
		finishButton = (Button) v.findViewById(ViewIds.Y);

		neverButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				CsLogger.logDebug("ConfigFragment", "never");
				// The persisted flag makes shouldShowWizard return false until
				// recordConfigurationHash sees a new hash and clears it.
				Prefs.setConfigurationNever(true);
				getActivity().finish();
			}
		});

		notNowButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				CsLogger.logDebug("ConfigFragment", "not now");
				// Nothing is persisted here, so the wizard becomes eligible again once an hour has
				// passed since the last onResume.
				getActivity().finish();
			}
		});

		finishButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				CsLogger.logDebug("ConfigFragment", "finish");
				getActivity().finish();
			}
		});

		return v;
	}

	private static List<ConfigItem> buildOptions(Context ctx)
	{

		// This order sets both the row order on screen and the order of bytes fed to the digest in
		// recordConfigurationHash.
		List<ConfigItem> opt = new Vector<ConfigItem>();
		opt.add(new WifiConfigItem(ctx));
		opt.add(new TouchdownConfigItem(ctx));
		opt.add(new GoogleAccountConfigItem(ctx));
		opt.add(new AnyConnectConfigItem(ctx));
		opt.add(new PimConfigItem(ctx));

		return opt;

	}

	@Override
	public void onResume()
	{
		super.onResume();
		for(ConfigItem confItem : options)
		{
			CsLogger.logDebug("ConfigFragment", "added configuration option - " + confItem.getTitle());
			this.optionViews.get(confItem).refresh();
		}

		// The count comes from a freshly built set of items, not from options; zero incomplete
		// items shows only the finish button, otherwise the container is shown in its place.
		if(countIncompleteOptions(getActivity()) == 0)
		{
			finishContainer.setVisibility(View.GONE);
			finishButton.setVisibility(View.VISIBLE);
		}
		else
		{
			finishContainer.setVisibility(View.VISIBLE);
			finishButton.setVisibility(View.GONE);
		}

		// Every resume restarts the hour window that shouldShowWizard checks.
		lastCheckTime = System.currentTimeMillis();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		
		CsLogger.logDebug("ConfigFragment", "onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);
	}

	public static int countIncompleteOptions(Context ctx)
	{
		int count = 0;

		for(ConfigItem confItem : buildOptions(ctx))
		{
			// Unavailable items never count, even when unconfigured: with three available items,
			// one of them configured, plus one unavailable item, the result is 2.
			if(confItem.isAvailable() && !confItem.isConfigured())
			{
				count++;
			}
		}
		return count;
	}

	public static boolean shouldShowWizard(Context ctx)
	{

		// The && short-circuits, so the stored flag is read first and the sandbox check and item
		// building run only when it allows.
		boolean hasOptions = !Prefs.isConfigurationNever() && isSandboxReady(ctx)
				&& countIncompleteOptions(ctx) > 0;

		// If lastCheckTime was stamped 30 minutes ago, 1,800,000 ms is below 3,600,000 and
		// lastCheckTime is positive, so the result is false; while it is still -1 the result is
		// true.
		if(!hasOptions)
		{
			return false;
		}
		else
		{
			// Remind at most once an hour.
			return System.currentTimeMillis() - lastCheckTime >= (60 * 60 * 1000) || lastCheckTime <= 0;
		}

	}

	/**
	 * Ready only if the com.dorbeno.sandbox package is installed, the sandbox is not locked and a
	 * key exists. Any exception counts as not ready.
	 */
	private static boolean isSandboxReady(Context ctx)
	{
		try
		{
			// The returned info is unused; the call only serves as an existence check, and any
			// failure ends in one of the catch blocks below.
			PackageManagerBase.get().getPackageInfo("com.dorbeno.sandbox", false);
			return !SandboxServiceClient.isSandboxLocked(ctx) && SandboxServiceClient.hasKey(ctx);
		}
		catch(PackageManager.NameNotFoundException e)
		{
			return false;
		}
		catch(IOException e)
		{
			return false;
		}
		catch(Exception e)
		{
			return false;
		}
	}

	public static void showWizard(Context ctx)
	{
		CsLogger.logDebug("ConfigFragment", "showWizard");
		Intent i = new Intent(ctx, ConfigurationWizardActivity.class);

		if(!(ctx instanceof Activity))
		{
			// Android needs FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
			// is not an Activity, such as a service or the application.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}

		ctx.startActivity(i);
	}

	public static void recordConfigurationHash(Context context)
	{
		try
		{
			List<ConfigItem> opts = buildOptions(context);

			MessageDigest digest = MessageDigest.getInstance("MD5");
			for(ConfigItem c : opts)
			{
				// Null versions count as empty strings, so an item without a version still adds to
				// the digest.
				digest.update(CsUtils.nullToEmpty(c.getVersion()).getBytes());

			}
			String newHash = CsUtils.base64Encode(digest.digest()).toString();

			// The never flag is cleared only when the hash changes; an unchanged hash leaves
			// whatever the user chose.
			if(!newHash.equals(Prefs.getConfigHash()))
			{
				CsLogger.logDebug("ConfigFragment", "configuration has changed");
				// The underlying config has changed since the hash was last
				// stored, so the "never" flag is reset and the wizard can
				// show again.
				Prefs.setConfigurationNever(false);
				Prefs.setConfigHash(newHash);
			}

		}
		catch(NoSuchAlgorithmException e)
		{
			// A missing MD5 provider is rethrown unchecked, so callers handle no checked
			// exception.
			throw new RuntimeException("device does not support md5", e);
		}
	}

}
