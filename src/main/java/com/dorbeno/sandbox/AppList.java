/*
 * Shows the sandbox's launchable apps as a sorted grid and either launches the tapped app or, when
 * started with a shortcut extra, returns its launch intent to the caller. A long press starts a
 * drag: the content shrinks, a dim overlay fades in, an action strip slides in, and a snapshot of
 * the cell follows the finger until release picks a command from the strip. Package broadcasts and
 * IPC messages routed through ipcClient rebuild the adapter, restart the activity, lock, log out
 * or refresh the options menu. The options menu mirrors VPN and alert state, and menuClicked acts
 * on the chosen item.
 */
package com.dorbeno.sandbox;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import dorbeno.api.net.ConnectionStateChanged;
import dorbeno.api.pkg.AppStateChanged;
import dorbeno.api.sandbox.SandboxLogout;
import dorbeno.api.sandbox.WipeSandbox;
import dorbeno.api.ui.CloseManagementUI;
import dorbeno.api.ui.ManagementLockMsg;
import dorbeno.api.ui.ManagementLogoutMsg;
import dorbeno.api.ui.RefreshAppList;
import dorbeno.api.ui.WipeManagement;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dorbeno.api.Msg;
import com.dorbeno.csshared.ConnectionState;
import com.dorbeno.csshared.Prefs;
import com.dorbeno.csshared.SandboxServiceClient;
import com.dorbeno.csshared.VpnManager;
import com.dorbeno.csui.logging.LoggingSherlockActivity;
import com.dorbeno.ipc.MsgHandler;
import com.dorbeno.ipc.MsgListener;
import com.dorbeno.ipc.MsgRouter;
import com.dorbeno.mgmt.DimenIds;
import com.dorbeno.mgmt.DrawableIds;
import com.dorbeno.mgmt.IDorbenoApp;
import com.dorbeno.mgmt.LayoutIds2;
import com.dorbeno.mgmt.StringIds2;
import com.dorbeno.mgmt.ViewIds;
import com.dorbeno.state.CSAAppManager;
import com.dorbeno.ui.AlertActivity;
import com.dorbeno.ui.SendLogsMainActivity;
import com.dorbeno.ui.frag.ConfigurationWizardFragment;
import com.dorbeno.util.CsLogger;
import com.dorbeno.util.CsUtils;
import com.dorbeno.util.UiHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class AppList extends LoggingSherlockActivity {

    private static int counter = 0;

    /**
     * Grid bound to the adapter in onCreate; it also receives the touch, click and long-press
     * listeners that drive the drag flow.
     */
    private GridView appGrid;

    /**
     * Loads Dorbeno package entries.
     *
     * @return entries
     */
    public final List loadAppEntries() {
        // Resolves activities matching launcherIntent, which has the sandbox MAIN action and the
        // LAUNCHER category; packageManager must already be set by onCreate.
        List list = queryLauncherActivities(packageManager);

        // Sorting by loaded display label gives the alphabetical order that the entries list
        // keeps.
        Collections.sort(list, new ResolveInfo.DisplayNameComparator(packageManager));

        ArrayList entries = new ArrayList(list.size());

        int size = list.size();

        // Each resolved activity becomes a ListItem unless its class name matches one of the
        // excluded names below.
        for (int i = 0; i < size; ++i) {
            ResolveInfo info = (ResolveInfo) list.get(i);
            ListItem ae = new ListItem(packageManager, info);

            boolean disable = false;
            // These two activities are left out by exact class name, including the "dorbeno."
            // prefix.
            disable |= ae.className.equals("dorbeno" + ".com.google.android.handsfree.HandsFreeLauncherActivity");
            disable |= ae.className.equals("dorbeno" + ".com.google.android.apps.plus.phone.ConversationListActivity");
            if (disable) {
                CsLogger.logVerbose("AppList", "aborting :" + ae);
            } else {
                entries.add(ae);
            }
        }
        return entries;
    }

    /**
     * Shared setup for every drag animation: 400 ms with an accelerating curve, and fill-after
     * keeps the end transform, so the content stays shrunk and the strip stays in place after the
     * animation ends.
     */
    private static void configureAnimation(Animation anim) {
        anim.setDuration(400);
        anim.setFillAfter(true);
        anim.setFillEnabled(true);
        AccelerateInterpolator accelerator = new AccelerateInterpolator(1.1f);
        anim.setInterpolator(accelerator);
    }

    /**
     * Handle startup.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        CsLogger.logInfo("AppList", "onCreate");
        super.onCreate(savedInstanceState);

        UiHandler.ensureHandler();

        if (ConfigurationWizardFragment.shouldShowWizard(this)) {
            ConfigurationWizardFragment.showWizard(this);
        }
        // Kept for onPause and onResume, which ask the sandbox service to refocus and to focus.
        sandboxController = ((IDorbenoApp) getApplication()).getService();
        packageManager = getPackageManager();
        // Android requires window features to be requested before setContentView, so this call
        // must stay above it.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setProgressBarIndeterminateVisibility(true);
        setContentView(LayoutIds2.appList);
        adapter = new AppListAdapter(this);
        contentLayout = (LinearLayout) findViewById(ViewIds.appListContent);
        appGrid = (GridView) findViewById(ViewIds.appGrid);
        // The background is chosen once here from the orientation at creation time.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            appGrid.setBackgroundDrawable(BackgroundLoader.getPortraitDrawable(this));
        } else {
            appGrid.setBackgroundDrawable(BackgroundLoader.getLandscapeDrawable(this));
        }

        appGrid.setAdapter(adapter);
        
        rootLayout = (RelativeLayout) findViewById(ViewIds.appListRoot);
        
        appGrid.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Stays false when no drag is in progress, so the grid still gets normal taps and
				// long presses.
				boolean retval = false;
				
				// The finger position is shifted up and left by the static offsets so the snapshot
				// does not sit under the finger; for example, event x 250 gives touchX 150.
				touchX = (int)event.getX() - touchOffsetX;
				touchY = (int)event.getY() - touchOffsetY;

				// Clamped to at least 1, so event x 50 gives 50 - 100 = -50, then 1, keeping the
				// margins non-negative.
				touchX = Math.max(touchX, 1);
				touchY = Math.max(touchY, 1);

				
				// dragImage is set by the long-press listener and cleared on ACTION_UP, so it
				// marks an active drag.
				if (dragImage != null) {
					retval = true;
					switch (event.getAction()) {
					
					case MotionEvent.ACTION_MOVE:
						// The snapshot is moved by copying its params and setting new margins from
						// the adjusted touch point.
						RelativeLayout.LayoutParams newlp = new RelativeLayout.LayoutParams(dragImage.getLayoutParams());
						newlp.setMargins(touchX, touchY, touchX+dragBitmap.getWidth(), touchY+dragBitmap.getHeight());
						dragImage.setLayoutParams(newlp);					
						if (actionPanel != null) {
							// Raw screen coordinates are used because the strip sits in a
							// different parent than the grid.
							actionPanel.updateSelection((int)event.getRawX(), (int)event.getRawY());
						}
						break;
						
					case MotionEvent.ACTION_UP:
						// Tag of the strip item under the finger at release; the code below treats
						// null as no command chosen.
						String selected = ItemStrip.getTagAt(actionPanel, (int)event.getRawX(), (int)event.getRawY());
						getSherlock().getActionBar().show();
						actionPanel.setVisibility(ViewGroup.INVISIBLE);
						contentLayout.removeView(dimView);
						rootLayout.removeView(dragImage);
						contentLayout.bringToFront();
						
						// Uses the same height formula as the long-press handler, so these
						// animations exactly reverse the ones started there.
						int itemHeight = Math.max(ItemStrip.itemWidth, actionPanel.getHeight());
						// Grows the content from the shrunk scale back to full size around its
						// centre.
						scaleAnim = new ScaleAnimation(scale, 1.0f, scale, 1.0f, contentLayout.getWidth()/2, contentLayout.getHeight()/2);
						configureAnimation(scaleAnim);
						// Slides the strip up by one item height plus top and bottom padding, the
						// reverse of its entry slide.
						translateAnim = new TranslateAnimation(0.0f, 0.0f, 0.0f,0.0f-itemHeight-ItemStrip.itemPadding*2);
						configureAnimation(translateAnim);
						contentLayout.startAnimation(scaleAnim);
						actionPanel.startAnimation(translateAnim);
						rootLayout.invalidate();
						if (selected != null) {
							// Pairs the long-pressed entry with the chosen tag; the resulting
							// label text picks the command.
							ComponentLabel label = new ComponentLabel(selectedEntry, selected);
							ListItem item = label.item;


							String cmd = label.label;
							
							// Commands are matched by exact text, so a tag with different wording
							// matches no branch and nothing happens.
							if (cmd.equals("Create shortcut")) {
	                            // The shortcut targets the chosen entry's exact component with the
	                            // sandbox MAIN action.
	                            Intent appInfo = new Intent("dorbeno.android.intent.action.MAIN");
	                            appInfo.setComponent(new ComponentName(item.packageName, item.className));
								ShortcutActivity.installShortcut(AppList.this, appInfo);
							}
							else if (cmd.equals("Wipe data") ) {
	                            // The wipe request is a broadcast carrying the command extra, sent
	                            // to a receiver inside the chosen package.
	                            Intent appInfo = new Intent("com.dorbeno.sandbox.CMD");

	                            appInfo.putExtra("command", "wipe");
	                            // The receiver class name is built from the package name. For
	                            // example, "dorbeno.foo.bar" targets "dorbeno.cmd.foo.bar".
	                            appInfo.setComponent(new ComponentName(item.packageName, "dorbeno.cmd."+item.packageName.replaceFirst("dorbeno.","")));

	                            CsLogger.logInfo("AppList", "broadcasting cmd " + appInfo);
							    sendBroadcast(appInfo);
							    Toast.makeText(AppList.this, "Wiped data for " +item.label, Toast.LENGTH_SHORT).show();								
							}
							else if (cmd.equals("Remove")) {
							    // Request code 2 makes onActivityResult reload the grid after the
							    // uninstall screen returns.
							    Uri packageUri = Uri.parse("package:" + item.packageName);
							    Intent uninstallIntent =
							        new Intent(Intent.ACTION_DELETE, packageUri);
							    startActivityForResult(uninstallIntent, 2);
							}
						}
						// Ends the drag, so later touches fall through to the grid again.
						dragImage = null;
						break;
					default:
						break;
					}
				}
				return retval;
			}
		});





        // Full-size overlay of black at alpha 128 of 255, faded in behind the strip during a drag.
        dimView = new ImageView(getApplicationContext());
        dimView.setBackgroundColor(Color.argb(128, 0,0,0));
        dimView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rootLayout.addView(dimView);
        // Items offered on the action strip; each entry has a title and normal and active icons.
        menuActions = new Vector<TitledIcons>(Arrays.asList(new TitledIcons[] {
        		new TitledIcons("Create shortcut", getResources().getDrawable(DrawableIds.shortcutIcon), getResources().getDrawable(DrawableIds.shortcutIconActive)),
        		}));
        
        // Strip created in onCreate; its minimum height is one item width, and it starts hidden
        // behind the content.
        actionPanel = new ItemStrip(getApplicationContext());
        ViewGroup.LayoutParams layout = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        actionPanel.setGravity(Gravity.TOP);
        actionPanel.setLayoutParams(layout);

        actionPanel.setBackgroundColor(Color.BLACK);
        actionPanel.setMinimumHeight(ItemStrip.itemWidth);
        rootLayout.addView(actionPanel);
        // Brings the content in front of the dim overlay and the strip, so neither shows until a
        // long press.
        contentLayout.bringToFront();

        /**
         * Detect a shortcut request.
         */
        String action = null;

        // A non-null extra switches the activity into picker mode for a shortcut.
        if (getIntent() != null) {
            action = getIntent().getStringExtra("com.dorbeno.sandbox.shortcut");
        }
        final String stringExtra = action;

        if (stringExtra != null) {
            setTitle("Select shortcut application");
        } else {
            // The context menu is only wired in normal mode, not while picking a shortcut.
            appGrid.setOnCreateContextMenuListener(this);
        }

        appGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView parent, View view,
                    int position, long id) {

                Intent intent = getItemIntent(position);

                if (stringExtra != null) {
                    // Picker mode hands the launch intent back to the caller instead of starting
                    // it.
                    setResult(RESULT_OK, intent);
                    finish();
                } else {

                    // Start the Intent directly.
                    try {
                        // setFlags replaces any flags already on the adapter's intent with
                        // NEW_TASK alone.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception e) {
                        // Any failure to start, such as a missing activity, ends in a toast and
                        // not a crash.
                        Toast.makeText(AppList.this,
                                "Unable to start application",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        appGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				int itemHeight = Math.max(ItemStrip.itemWidth, actionPanel.getHeight());

				// Shrinks the content so the strip fits above it; for example, itemHeight 96,
				// padding 8 and root height 1000 give 1 - (96+16)*2/1000 = 0.776.
				scale = 1.0f - (itemHeight+ItemStrip.itemPadding*2)*2/(float)rootLayout.getHeight();

				scaleAnim = new ScaleAnimation(1.0f, scale, 1.0f, scale, contentLayout.getWidth()/2, contentLayout.getHeight()/2);
				configureAnimation(scaleAnim);

				// The strip starts one item height plus padding above its place and slides down
				// into it.
				translateAnim = new TranslateAnimation(0.0f, 0.0f, 0.0f-itemHeight-ItemStrip.itemPadding*2,
						0.0f);
				configureAnimation(translateAnim);
				// Fades the dim overlay from transparent to its set colour.
				alphaAnim = new AlphaAnimation(0.0f,1.0f);
				configureAnimation(alphaAnim);
				dimView.bringToFront();
				actionPanel.setVisibility(ViewGroup.VISIBLE);
				actionPanel.setVisibility(ViewGroup.VISIBLE);
				actionPanel.bringToFront();
				// Stored so ACTION_UP can apply the chosen command to this entry.
				selectedEntry = adapter.getListItem(position);
				
				// The image view is created once and reused, but it is added to rootLayout again
				// on each long press and removed on ACTION_UP.
				if (dragImage == null) dragImage = new ImageView(getApplicationContext());
	
				rootLayout.addView(dragImage);
				
				// The bitmap and canvas are allocated once, sized from the first long-pressed
				// cell, and reused for later drags.
				if (dragBitmap == null) {
					dragBitmap  = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
					dragCanvas = new Canvas(dragBitmap);
				}

				// Clears the reused bitmap to transparent before drawing the pressed cell into it.
				dragCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
				view.draw(dragCanvas);
				Bitmap bitmap = dragBitmap;
				
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(view.getWidth(), view.getHeight());

				// Placed at the last point computed by the touch listener, which sees the press
				// before the long-press fires.
				lp.setMargins(touchX, touchY, touchX+bitmap.getWidth(), touchY+bitmap.getHeight());
				dragImage.setLayoutParams(lp);
				dragImage.setBackgroundColor(0);
				dragImage.setImageBitmap(bitmap);
				// Alpha 200 of 255 leaves the snapshot slightly see-through.
				dragImage.setAlpha(200);
				dragImage.bringToFront();

				dimView.startAnimation(alphaAnim);
				actionPanel.startAnimation(translateAnim);
				contentLayout.startAnimation(scaleAnim);
				
				rootLayout.invalidate();
				
				return true;
			}        	
		});

        /* Watch for applications being added, changed, replaced or removed. */
        packageReceiver = new PackageReceiver();
        // Package broadcasts carry a package: URI, so the filter needs this data scheme to match
        // them.
        final IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addDataScheme("package");
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Paired with unregisterReceiver in onDestroy.
        this.registerReceiver(packageReceiver, filter);

        this.setProgressBarIndeterminateVisibility(false);

        // On lock, tells the sandbox service, broadcasts the lock command, shows the home screen
        // and closes this activity.
        ipcClient.register(ManagementLockMsg.class, new MsgListener() {
            @Override
            public final void onMessage(final Msg msg) {
                CsLogger.logVerbose("AppList", "lock sandbox");
                SandboxServiceClient.lockSandbox(AppList.this);
                Intent intent = new Intent("com.dorbeno.sandbox.RUNNING_CMD");
                intent.putExtra("command", "lock");
                intent.putExtra("locked", "locked");
                sendBroadcast(intent);
                Toast.makeText(AppList.this, "Locked workspace",
                        Toast.LENGTH_SHORT).show();
                Intent homeScreen = new Intent(Intent.ACTION_MAIN);
                homeScreen.addCategory(Intent.CATEGORY_HOME);
                // NEW_TASK is needed to start the home screen, and CLEAR_TOP clears activities
                // above it in the target task.
                homeScreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(homeScreen);
                finish();
            }
        });

        // Handle manual logout requests.
        ipcClient.register(ManagementLogoutMsg.class, new MsgListener() {
            @Override
            public final void onMessage(final Msg msg) {
                final boolean hasKey = SandboxServiceClient.hasKey(AppList.this);

                if (hasKey) {
		            // Debounce repeated logout requests.
		            if (System.currentTimeMillis() - lastLogoutTime > 2000) {
		                lastLogoutTime = System.currentTimeMillis();
		                MsgHandler.send(AppList.this, new SandboxLogout());
		                Toast.makeText(AppList.this, StringIds2.loggedOut,
		                        Toast.LENGTH_SHORT).show();
		            }
                }
                // Runs whether or not a key exists or the request was debounced.
                finish();
            }
        });

        ipcClient.register(CloseManagementUI.class, new MsgListener() {
            @Override
            public final void onMessage(final Msg msg) {
                finish();
            }
        });

        ipcClient.register(RefreshAppList.class, new MsgListener() {
            @Override
            public final void onMessage(final Msg msg) {
                // Rebuilds the whole list by finishing and relaunching with the same intent, which
                // keeps picker mode if the shortcut extra is set.
                runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        finish();
                        startActivity(getIntent());
                    }
                });
            }
        });

        ipcClient.register(ConnectionStateChanged.class, new MsgListener() {
            @Override
            public final void onMessage(final Msg msg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                    }
                });
            }
        });

        ipcClient.register(AppStateChanged.class, new MsgListener() {
            @Override
            public final void onMessage(final Msg notification) {
                final AppStateChanged msg = (AppStateChanged) notification;

                runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        // hasAlerts is refreshed in onPrepareOptionsMenu, so the menu is only
                        // invalidated when the reported alert state differs from the last one
                        // shown.
                        if (msg.hasAlerts != hasAlerts) {
                            supportInvalidateOptionsMenu();
                            getSherlock().dispatchInvalidateOptionsMenu();
                        }
                    }
                });
            }
        });

    }

    /**
     * Reusable snapshot buffer and its canvas, both created on the first long press.
     */
    Bitmap dragBitmap;
    Canvas dragCanvas;

	/**
	 * Opens the alert list.
	 */
	public void alertClicked(MenuItem item) {
		startActivity(new Intent(this, AlertActivity.class));
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Check if there are any UI alerts.
        MenuItem alerts = (MenuItem) menu.findItem(ViewIds.menuAlerts);

        // The instance result is discarded; the alert check below is a static call.
        CSAAppManager.getInstance();
        hasAlerts = CSAAppManager.hasAlerts();
        // The alerts item is shown only while alerts exist.
        alerts.setVisible(this.hasAlerts);

        super.onPrepareOptionsMenu(menu);

        // Check the state of the VPN, and display the Connect button if
        // applicable

		ConnectionState st = VpnManager.getState();

		MenuItem connect = 
				(MenuItem) menu.findItem(ViewIds.menuVpnToggle).setVisible(true);
		// disabled hides the item, connecting and connected offer Disconnect, and any other state
		// offers Connect; menuClicked toggles with the same grouping.
		switch (st) {
		case disabled:
			connect.setVisible(false);
			break;
		default:
			connect.setVisible(true);
			connect.setTitle(getString(StringIds2.vpnConnect) + ((false)?"!":""));
			break;
		case connecting:
		case connected:
			connect.setVisible(true);
			connect.setTitle(getString(StringIds2.vpnDisconnect) + "");
			break;
		}

        return true;
    }

    /**
     * Reloads the adapter.
     */
    public final void reloadAdapter() {
        // A fresh adapter re-reads the package list; the grid is looked up again instead of using
        // the field.
        adapter = new AppListAdapter(this);
        GridView appGrid = (GridView) findViewById(ViewIds.appGrid);
        appGrid.setAdapter(adapter);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        CsLogger.logInfo(TAG, "result: " + requestCode + " " + resultCode + " " + data);

        // Only the uninstall request started from the drag strip uses code 2.
        if (requestCode == 2) {
            reloadAdapter();
        }
    }

    /**
     * Returns the appropriate Intent.
     *
     * @param position
     *            passed by AdapterView.OnItemClickListener
     * @return intent to be fired
     */
    protected final Intent getItemIntent(final int position) {
        return adapter.getLaunchIntent(position);
    }

    @Override
    public void onPause() {
        super.onPause();
        CsLogger.logInfo(TAG, "onPause");
        // Asks the sandbox service to refocus whenever this screen leaves the foreground.
        sandboxController.requestSandboxRefocus();
    }

	@SuppressLint("NewApi")
	@Override
    public void onResume() {
        super.onResume();

        // Clears the in-launcher flag on each resume when it is set.
        if (Prefs.isInLauncher()) {
            Prefs.clearInLauncher();
        }
        CsLogger.logInfo(TAG, "onResume");
        try {
            // When this returns true an auth screen is being shown, so focus and menu refresh are
            // left until a later resume.
            final boolean showAuth = SandboxServiceClient.requestAuthIfNeeded(this, this.getIntent(),
                    isSandboxExempt());
            if (showAuth) {
                // Auth activity is being launched
                return;
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "Sandbox disabled.", e);
            finish();
        }

        sandboxController.focus();
        invalidateOptionsMenu();
    }

    /**
     * Passed to the auth check; returns false here, so this screen is not exempt.
     */
    protected boolean isSandboxExempt() {
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        CsLogger.logInfo(TAG, "onDestroy");

        // Nulling the field after unregistering keeps a second call from unregistering again.
        if (packageReceiver != null) {
            unregisterReceiver(packageReceiver);
            packageReceiver = null;
        }
        if (ipcClient != null) {
            ipcClient.stopAll();
        }
    }

    /**
     * Handles menu selection.
     *
     * @param item selected MenuItem
     */
	public void menuClicked(MenuItem item) {
        // Known item ids are handled and return early; any other id falls through to opening
        // Settings.
        if (item.getItemId() == ViewIds.menuConfigWizard) {
            CsLogger.logVerbose(TAG, "starting configuration wizard");
            ConfigurationWizardFragment.showWizard(this);
            return;
        }

        if (item.getItemId() == ViewIds.menuLock) {
            CsLogger.logVerbose(TAG, "locking");
            MsgHandler.send(getApplicationContext(), new ManagementLockMsg());
            return;
        }

        if (item.getItemId() == ViewIds.menuVpnToggle) {
            CsLogger.logVerbose(TAG, "toggle vpn");

            ConnectionState st = VpnManager.getState();

            // connected or connecting switch the VPN manually off, disabled does nothing, and any
            // other state switches it on.
            switch (st) {
            case disabled:
                break;
            case connected:
            case connecting:
                VpnManager.setManualState(false);
                break;
            default:
                VpnManager.setManualState(true);
                break;
            }

            return;
        }
        if (item.getItemId() == ViewIds.menuSendLogs) {
            CsLogger.logVerbose(TAG, "send bug report");
            startActivity(new Intent(this, SendLogsMainActivity.class));
            return;
        }

        // Open the settings screen for the selected menu item.
        Intent i = new Intent(this, Settings.class);
        // Settings stays out of recents and out of the back stack once left.
        i.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        // Settings receives the clicked item id as the selected_menu extra.
        i.putExtra("selected_menu", item.getItemId());
        startActivity(i);
    }

    /** {@inheritDoc} */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getSupportMenuInflater().inflate(DimenIds.dimenId1, menu);

        // The wizard item appears only while some configuration options are incomplete.
        boolean incompleteOptionsExist =
                ConfigurationWizardFragment.countIncompleteOptions(getApplicationContext()) != 0;

        menu.findItem(ViewIds.menuConfigWizard).setVisible(incompleteOptionsExist);

        menu.findItem(ViewIds.menuHiddenItem).setVisible(false);

        menu.findItem(ViewIds.menuInactiveItem).setVisible(false);

        // The send-logs item is hidden when that component is not enabled.
        if (!SendLogsMainActivity.isComponentEnabled(this)) {
            // Hide the "send logs" option.
            menu.findItem(ViewIds.menuSendLogs).setVisible(false);
        }

        return true;
    }

    @Override
    public void finish() {
        // Logs after the base finish has run.
        super.finish();
        CsLogger.logVerbose(TAG, "finish()");
    }

    /** The Constant TAG. */
    private static final String TAG = "AppList";

    /** The package receiver. */
    PackageReceiver packageReceiver = null;

    /** The package manager. */
    private PackageManager packageManager;

    /**
     * Sandbox service client taken from the application in onCreate.
     */
    private SandboxServiceClient sandboxController;

	/**
	 * Non-null only during a drag; selectedEntry holds the long-pressed item until release.
	 */
	ImageView dragImage = null;
	ListItem selectedEntry = null;

    /** The adapter. */
    AppListAdapter adapter;

    /** True if dorbeno alerts exist. */
    boolean hasAlerts = false;

    /**
     * The last time the logout button was pressed. Used to trigger a toast
     * debounce.
     */
    long lastLogoutTime = -1;

    /** The launcher intent. */
    static Intent launcherIntent = new Intent("dorbeno.android.intent.action.MAIN");

	/**
	 * Content scale computed on long press and reused on release to reverse the shrink.
	 */
	float scale;

	static List menuActions;

	Animation translateAnim;
	Animation scaleAnim;
	Animation alphaAnim;

	RelativeLayout rootLayout;
	LinearLayout contentLayout;
	ItemStrip actionPanel;
	ImageView dimView;
	/**
	 * Pixel offsets subtracted from touch points so the snapshot sits above and left of the
	 * finger.
	 */
	static int touchOffsetX = 100;
	static int touchOffsetY = 100;
	int touchX;
	int touchY;

    /**
     * Query Launcher activities.
     *
     * @param pm package manager
     * @return resolve info list
     */
    public static List queryLauncherActivities(final PackageManager pm) {
        // Flags 0 means no extra match filtering beyond the intent itself.
        return pm.queryIntentActivities(launcherIntent, 0);
    }

    static {
        // Runs once at class load, before any query, so every query matches only activities with
        // the LAUNCHER category.
        launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        launcherIntent.setComponent(null);
    }

    /**
     * Wipe all data.
     *
     * @param ctx Context
     */
    public static void wipeAll(final Context ctx) {
        // Sends the sandbox wipe, blocks the calling thread for one second, then sends the
        // management wipe; an interrupt only prints the trace and the second message is still
        // sent.
        MsgHandler.send(ctx, new WipeSandbox());
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        MsgHandler.send(ctx, new WipeManagement());
    }

    /** Routes incoming IPC messages to the registered listeners. */
    MsgRouter ipcClient = new MsgRouter(this, CsUtils.startLooperHandler());

    /**
     * Reloads the application list when a Dorbeno package changes.
     */
    public class PackageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            try {
                // Package broadcasts carry the name in the URI, e.g. package:dorbeno.foo gives
                // dorbeno.foo; a null URI throws and is swallowed below.
                String packageName = intent.getData().getSchemeSpecificPart();

                // Only packages named with the "dorbeno." prefix trigger a reload. Any exception,
                // such as an intent with no data, is ignored.
                if (packageName.startsWith("dorbeno.")) {
                    // A receiver registered without a handler runs on the main thread, so
                    // rebuilding the adapter here is done on the UI thread.
                    reloadAdapter();
                }
            } catch (Exception e) {
                // No action
            }
        }
    }
}
