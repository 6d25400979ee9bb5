/*
 * Registers the device against a server chosen by its registration key, and decides which screen
 * the app shows next. For registration, a worker thread fetches or stubs the domain list, picks a
 * domain by the key's first character, reports failures to a Handler, and starts the server
 * service. resolveNextScreen runs an ordered chain of checks over preferences, policy state, MDM
 * mode and pending installs, and returns the first screen that applies. startNextScreen starts
 * that screen and finishes the calling activity. Several checks also write state, so repeated
 * calls move the user through setup one step at a time.
 */
package com.dorbeno.mgmt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.dorbeno.activation.LoaderManager;
import com.dorbeno.csshared.Prefs;
import com.dorbeno.mdm.MdmProxy;
import com.dorbeno.net.DorbenoServerService;
import com.dorbeno.net.HttpUploader;
import com.dorbeno.pkg.holder.Environment;
import com.dorbeno.plugin.PluginManager;
import com.dorbeno.policy.PolicyClient;
import com.dorbeno.policy.PolicyServices;
import com.dorbeno.sandbox.AppList;
import com.dorbeno.state.CSAAppManager;
import com.dorbeno.ui.ActivateCsonlyActivity;
import com.dorbeno.ui.AdminWrapperActivity;
import com.dorbeno.ui.EulaActivity;
import com.dorbeno.ui.GooglePlayInstallWrapperActivity;
import com.dorbeno.ui.HasFatalErrorsActivity;
import com.dorbeno.ui.InstallUpdatesActivity;
import com.dorbeno.ui.IntroActivity;
import com.dorbeno.ui.LogoutForUpdateActivity;
import com.dorbeno.ui.MdmProgressActivity;
import com.dorbeno.ui.PasscodeActivity;
import com.dorbeno.ui.ProvLoaderIntroActivity;
import com.dorbeno.ui.ProvisionEndActivity;
import com.dorbeno.ui.ProvisioningIntroActivity;
import com.dorbeno.ui.RefreshPolicyActivity;
import com.dorbeno.ui.RegistrationActivity;
import com.dorbeno.ui.SplashActivity;
import com.dorbeno.ui.ValidatePolicyActivity;
import com.dorbeno.ui.WaitForFinalPolicyActivity;
import com.dorbeno.ui.WaitForRootTestActivity;
import com.dorbeno.ui.WelcomeBackProvActivity;
import com.dorbeno.ui.frag.SplashFragment;
import com.dorbeno.util.CsLogger;
import com.dorbeno.util.DebugPrefs;
import com.dorbeno.util.KeyValueMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.TreeMap;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public final class RegistrationManager {

	/**
	 * Holds the list from the most recent getDomains call. getDomains and the registration thread
	 * both assign it.
	 */
	static TreeMap domainMap = null;

	/**
	 * Must be set with setAppContext before getDomains runs outside stub mode and before
	 * startServerService, because both dereference it.
	 */
	static Context appContext;

	public static void setAppContext(Context c) {
		appContext = c;

	}

	/**
	 * Loads the registration domain list, or a local stub when stubbing is enabled.
	 */
	public static TreeMap getDomains() throws DomainListException, IOException {
		TreeMap<String, String> domains;
		
		if(DebugPrefs.isStubEnabled()) {
			domainMap = new TreeMap<String, String>();
			domainMap.put("5", "wss://localhost");
			domains = domainMap;
		} else {
			String domainsResponse = HttpUploader.httpGet(appContext.getString(StringIds2.domainListUrl));
			domains = parseDomains(domainsResponse);
			
			// parseDomains signals bad JSON with null. Throwing here, before the assignment below,
			// leaves domainMap holding its previous list.
			if(domains == null){
				throw new DomainListException("domain list could not be parsed. url is " + appContext.getString(StringIds2.domainListUrl));
			}
			
			domainMap = domains;
		}
		return domains;
	}

	/**
	 * @return the parsed domains, or null if the json could not be parsed
	 */
	private static TreeMap parseDomains(String json) {
		
		// Copies each top-level key of the JSON object and its string value into a KeyValueMap,
		// which is returned as the TreeMap. The map is saved to shared preferences only after all
		// pairs are read, so a JSONException part way through saves nothing.
		KeyValueMap prefs = null;
		CsLogger.logVerbose("RegistrationManager", "getting domains");
		JSONObject domains;
		try {
			domains = new JSONObject(json);
			prefs = new KeyValueMap("domains_prefs");
			Iterator keys = domains.keys();
			while (keys.hasNext()) {
				String key = (String) keys.next();
				prefs.put(key, domains.getString(key));
			}
			CsLogger.logVerbose("RegistrationManager", "parsed domains = "
					+ prefs);

			prefs.saveTo(Prefs.getPrefs());
		} catch (JSONException e) {
			CsLogger.logVerbose("RegistrationManager", "error parsing json");
			e.printStackTrace();

			return null;
		}
		
		return prefs;
	}

	/**
	 * Returns immediately and does the lookup on a new thread. regKeyArg and handlerArg are
	 * dereferenced there, so a null ends that thread with an exception and no Message is sent.
	 */
	public static void startRegistration(final String regKeyArg,
			final String deviceIdArg, final Handler handlerArg) {
		(new Thread(new Runnable() {
			final String regKey = regKeyArg;

			final Handler handler = handlerArg;

			final String deviceId = deviceIdArg;

			public void run() {
				final ArrayList nvp = new ArrayList();
				nvp.add(new BasicNameValuePair("reg_key", regKey.replaceAll(
						" ", "")));

				Message msg = handler.obtainMessage();
				// 4000 remains only for the unknown-domain case. Each catch sets its own code:
				// 4004 for an unparsable list, 4005 for a protocol error, 4002 for other I/O
				// errors. Success sends no message.
				msg.what = 4000;
				try {
					domainMap = getDomains();

					// the first character of the registration key selects the domain
					String strippedKey = regKey.replaceAll(" ", "");
					String selected = strippedKey.isEmpty() ? "" : strippedKey.substring(0, 1);
					// Spaces are ignored as in reg_key; an empty key selects no domain, so the
					// handler gets the 4000 message.
					final String domain = (String) domainMap.get(selected);

					// isEmpty is true for a missing entry (null) as well as an empty value.
					if (TextUtils.isEmpty(domain)) {
						CsLogger.logVerbose("RegistrationManager",
								"error parsing response");
						msg.obj = "Couldn't parse response";
						msg.sendToTarget();

					} else {
						CsLogger.logVerbose("RegistrationManager",
								"selected domain = " + domain);

						CsLogger.logVerbose("RegistrationManager",
								"Registration succesfull");
						String regUrl = domain;
						startServerService(regUrl, deviceId, strippedKey);
					}

				} catch (DomainListException e) {
					CsLogger.logVerbose("RegistrationManager", "reg error "
							+ e.getMessage());
					msg.obj = "internal server error";
					msg.what = 4004;
					msg.sendToTarget();
				} catch (ClientProtocolException e) {
					// ClientProtocolException is a subclass of IOException, so it has to be caught
					// first for this branch to be reachable.
					CsLogger.logVerbose("RegistrationManager",
							"error getting domains " + e.getMessage());
					msg.obj = "error getting domains";
					msg.what = 4005;
					msg.sendToTarget();
				} catch (IOException e) {
					CsLogger.logVerbose("RegistrationManager",
							"connectivity error " + e.getMessage());
					msg.obj = "error connectiong to server";
					msg.what = 4002;
					msg.sendToTarget();
				}

			}

		})).start();

	}

	// strips the "https://" or "wss://" prefix before starting the server service
	private static void startServerService(String url, String deviceId, String regKey) {
		if (url.startsWith("https")) {
			url = url.substring(8);
		} else if (url.startsWith("wss")) {
			url = url.substring(6);
		}
		DorbenoServerService.startWithCredentials(appContext, url, deviceId, regKey);
	}

	/**
	 * Set by resolveNextScreen when it requests package updates. A later call reads it and returns
	 * InstallUpdatesActivity while uninstall commands remain.
	 */
	public static boolean updatesPending = false;
	/**
	 * Set only when the non-provisioning branch of resolveNextScreen returns
	 * GooglePlayInstallWrapperActivity. The provisioning branch never sets it.
	 */
	public static boolean googlePlayShown = false;

	/**
	 * Always calls resolveNextScreen with welcomeBackTest true, starts the chosen activity, then
	 * finishes act so it leaves the back stack.
	 */
	public static void startNextScreen(Activity act) {
		CsLogger.logVerbose("RegistrationManager", "starting next screen "
				+ act.getComponentName().getClassName());

		Class next = resolveNextScreen(act, new PolicyServices(act
				.getApplicationContext()), true);

		// notifyUpToDate runs only for the AppList result, and before that activity is started.
		if (AppList.class.equals(next)) {
            
			PolicyServices.notifyUpToDate();
		}

		Intent appList = new Intent(act, next);
		act.startActivity(appList);
		act.finish();
	}
	

	public static Class getWelcomeBackActivityClass() {
		return WelcomeBackProvActivity.class;
	}

	/**
	 * Runs the checks in a fixed order, and the first match decides the screen, so reordering
	 * checks changes which screen wins when several apply. Every path assigns a class, so the
	 * result is never null. Outside provisioning, welcomeBackTest false skips the welcome-back and
	 * install checks. Some branches also write state (passcode, provisioning flag, updatesPending,
	 * googlePlayShown, WelcomeBackProvActivity.created), and one starts a background task.
	 */
	public static Class resolveNextScreen(Activity act,
			PolicyServices serviceHelper, boolean welcomeBackTest) {

		Class next = null;
		// While provisioning, the order is: conflicts, intro, registration, final policy, fatal
		// errors, EULA, passcode, policy status, root test, provisioning intro, installs, MDM
		// modes, then csonly, end screen or AppList.
		if (Prefs.isProvisioning()) {
			// if should start SplashFragment
			if (SplashFragment.hasPendingConflicts()) {
				CsLogger.logVerbose("RegistrationManager",
						"should start SplashActivity");
				next = SplashActivity.class;
			} else {

				// if should start IntroActivity
				boolean notRegistered = !Prefs.getPrefs().getBoolean(
						"intro_screen_shown", false);
				if (notRegistered) {
					CsLogger.logVerbose("RegistrationManager",
							"should start reg activity");
					next = IntroActivity.class;
				} else {
					// A non-empty space id is what this method treats as registered.
					boolean registered = !TextUtils.isEmpty(Prefs.getSpaceId());
					CsLogger.logVerbose("RegistrationManager",
							"is registered = " + registered);
					// if should start RegistrationActivity
					if (!registered) {
						CsLogger.logVerbose("RegistrationManager",
								"should start reg activity");
						next = RegistrationActivity.class;
					} else
						// if should start WaitForFinalPolicyActivity
						if (!isFinalPolicyReceived()) {
							CsLogger.logVerbose("RegistrationManager",
									"should start wait for final policy activity");
							next = WaitForFinalPolicyActivity.class;
						} else {
							CSAAppManager.getInstance();
							// if should start HasFatalErrorsActivity
							if (CSAAppManager.hasFatals()) {
								CsLogger.logVerbose("RegistrationManager",
										"should start HasFatalErrorsActivity");
								next = HasFatalErrorsActivity.class;
							} else {
								// if should start EulaActivity
								boolean eulaAccepted = Prefs.getPrefs().getBoolean(
										"eula_agreed_pref", false);
								CsLogger.logVerbose("RegistrationManager",
										"EULA accepted = " + eulaAccepted);
								if (!eulaAccepted) {
									CsLogger.logVerbose("RegistrationManager",
											"should start EULA screen");
									next = EulaActivity.class;
								} else {
									// if should start PasscodeActivity
									if (TextUtils.isEmpty(Prefs.getPrefs().getString(
											"user_passcode", null))) {

										if (!PolicyClient.getInstance()
												.isFullDevicePasscodeEnabled()) {
											CsLogger.logVerbose(
													"RegistrationManager",
													"should start Passcode screen");
											next = PasscodeActivity.class;
										} else {
											CsLogger.logInfo(
													"RegistrationManager",
													"empty passcode set");
											Prefs.setUserPasscode("noPass");
											Prefs.setDevicePasscodeSetDate(new Date()
													.getTime());
										}

									}

									// if should start ValidatePolicyActivity
									if (next == null) {
										if (!PolicyClient.getInstance()
												.doesPolicyStatusAllowLogin()) {
											CsLogger.logVerbose(
													"RegistrationManager",
													"should start validatePolicy");
											next = ValidatePolicyActivity.class;
										} else if (serviceHelper
												.isRootCheckNeeded()) {
											CsLogger.logVerbose(
													"RegistrationManager",
													"should start wait for root test screen");
											next = WaitForRootTestActivity.class;
										} else
											// if should start
											// ProvisioningIntroActivity
											if (!isProvIntroShown()
													&& serviceHelper
															.hasProvisioningItems()) {
												CsLogger.logVerbose(
														"RegistrationManager",
														"should start ProvisioningIntroActivity");

												next = ProvisioningIntroActivity.class;
											} else
												// if should start
												// GooglePlayInstallWrapperActivity
												if (hasLoadersToInstall(serviceHelper)) {

													CsLogger.logVerbose(
															"RegistrationManager",
															"should start GooglePlayInstallWrapperActivity");
													InstallationManager
															.createInstance(appContext);
													next = GooglePlayInstallWrapperActivity.class;
												} else
													// if should start
													// MdmAdminActivity
													if (MdmProxy.getInstance()
															.isManualInstallMode()) {
														CsLogger.logVerbose(
																"RegistrationManager",
																"should start AdminActivity");
														next = AdminWrapperActivity.class;
													} else
														// if should start
														// MdmProgressActivity
														if (MdmProxy.getInstance()
																.isAdminInstallMode()
																&& hasPendingInstalls(serviceHelper)) {
															CsLogger.logVerbose(
																	"RegistrationManager",
																	"should start MdmProgressActivity");
															next = MdmProgressActivity.class;
														} else
															// check if there are csonly loaders
															// for activation
															if (!hasPendingInstalls(serviceHelper)
																	&& (!MdmProxy
																			.getInstance()
																			.isMdmUsable() || PluginManager
																			.isMdmVersionValid())) {
																if (LoaderManager
																		.getInstance().shouldActivateCsonly(
																				appContext)
																		) {
																	CsLogger.logVerbose(
																			"RegistrationManager",
																			"should start UpgradeToCsonly");
																	next = ActivateCsonlyActivity.class;

																} else {
																	CsLogger.logVerbose(
																			"RegistrationManager",
																			"prov finished end screen shown = "
																					+ Prefs.getPrefs()
																							.getBoolean("provisioning_end_screen_shown",
																									false));
																	// ProvisionEndActivity is returned while
																	// provisioning_end_screen_shown is false. Once the
																	// flag is true, this branch clears provisioning and
																	// returns AppList.
																	if (Prefs
																			.getPrefs()
																			.getBoolean("provisioning_end_screen_shown",
																					false) == false) {
																		CsLogger.logVerbose(
																				"RegistrationManager",
																				"should start ProvisioningEndActivity");
																		next = ProvisionEndActivity.class;
																	} else {
																		// The Application must implement IDorbenoApp, or
																		// this cast throws ClassCastException.
																		IDorbenoApp app = (IDorbenoApp) act
																				.getApplication();
																		app.getService();
																		Prefs.setProvisioning(false);
																		next = AppList.class;
																	}

																}
															} else {
																CsLogger.logVerbose(
																		"RegistrationManager",
																		"should start ProvLoaderIntroActivity");
																next = ProvLoaderIntroActivity.class;
															}
									}
								}

							}
						}
				}

			}

			CsLogger.logVerbose("RegistrationManager", "next shown activity = "
					+ next);

		} else if (!PolicyClient.getInstance().doesPolicyStatusAllowLogin()) {
			CsLogger.logVerbose("RegistrationManager", "should start validatePolicy");
			next = ValidatePolicyActivity.class;
		} else {

			DebugPrefs.isDebugLoadersEnabled();
			boolean policyAllowsLogin = PolicyClient.getInstance().doesPolicyStatusAllowLogin();
			// If manual flow is not required, ValidatePolicyActivity is returned. If it is
			// required, final policy, expiry and root test are checked in that order, and next
			// stays null when none applies.
			if (policyAllowsLogin && MdmProxy.getInstance().isManualFlowRequired()) {
				if (!isFinalPolicyReceived()) {
					CsLogger.logVerbose("RegistrationManager",
							"should start wait for final policy activity");
					next = WaitForFinalPolicyActivity.class;
				} else if (PolicyClient.getInstance().isPolicyExpired()) {
                    CsLogger.logVerbose("RegistrationManager", "Policy has expired");
					next = RefreshPolicyActivity.class;
                } else if (serviceHelper.isRootCheckNeeded()) {
                    CsLogger.logVerbose("RegistrationManager",
						"should start wait for root test screen");
                    next = WaitForRootTestActivity.class;
                }
			} else {
				CsLogger.logVerbose("RegistrationManager", "should start validatePolicy");
				next = ValidatePolicyActivity.class;
			}

			// next is null here only on the manual-flow path when there is nothing to wait for.
			if (next == null) {
				if (welcomeBackTest) {
					// The created flag limits the welcome-back screen until it is reset further
					// down, when there are no updates and no provisioning items.
					if (!WelcomeBackProvActivity.created && (!serviceHelper
							.getGooglePlayPendingPolicies().isEmpty() || hasPendingInstalls(serviceHelper))) {
						CsLogger.logVerbose("RegistrationManager",
								"should start WelcomeBackProvActivity");
						next = WelcomeBackProvActivity.class;

					} else if (hasLoadersToInstall(serviceHelper)) {

						CsLogger.logVerbose("RegistrationManager",
								"should start GooglePlayInstallWrapperActivity");
						InstallationManager.createInstance(appContext);
						googlePlayShown = true;
						next = GooglePlayInstallWrapperActivity.class;
					} else if (serviceHelper.needsLogout()) {

						CsLogger.logVerbose("RegistrationManager",
								"should start InstallUpdatesActivity");
						next = LogoutForUpdateActivity.class;
					} else if (MdmProxy.getInstance().isManualInstallMode()) {
						CsLogger.logVerbose("RegistrationManager",
								"should start AdminActivity");
						next = AdminWrapperActivity.class;
					} else if (MdmProxy.getInstance().isAdminInstallMode()
							&& hasPendingInstalls(serviceHelper)) {
						CsLogger.logVerbose("RegistrationManager",
								"should start MdmProgressActivity");
						next = MdmProgressActivity.class;

					} else if (!hasPendingInstalls(serviceHelper)
							&& (!MdmProxy.getInstance().isMdmUsable() || PluginManager
									.isMdmVersionValid()) && !PolicyServices.needsProvLoaderIntro()) {
						if (PolicyServices.hasBackupData(appContext)) {
							// wait for the restore to finish
							CsLogger.logVerbose("RegistrationManager",
									"waiting for a restore to finish");
							next = InstallUpdatesActivity.class;
						} else if (updatesPending && serviceHelper.countUninstallCommands() > 0) {
							CsLogger.logVerbose("RegistrationManager",
									"should start InstallUpdatesActivity");
							next = InstallUpdatesActivity.class;
							// check if there are csonly loaders for activation
						} else if (LoaderManager.getInstance().shouldActivateCsonly(
								appContext)
								) {
							
							CsLogger.logVerbose("RegistrationManager",
									"should start UpgradeToCsonly");
							next = ActivateCsonlyActivity.class;

						} else {
							// Silent activation does not choose a screen. The loaders are enabled
							// on an AsyncTask thread while next stays null, so AppList is returned
							// without waiting.
							if (LoaderManager.getInstance().canActivateCsonlySilently(
									appContext)
									) {
								// Activate csonly mode silently (running in background)
								CsLogger.logVerbose("RegistrationManager",
										"Activating csonly silently");

								AsyncTask task = new AsyncTask() {
									
									@Override
									protected Object doInBackground(Object... params) {
										LoaderManager.getInstance()
												.enableCsonlyLoaders(appContext);
										
										return null;
									}
								};
								task.execute();
							}

							// With updates, the upgraded-packages record is cleared,
							// updatesPending is set for the next call, and updates are requested.
							// Without updates, Environment is stopped and the welcome-back flag is
							// reset when no provisioning items remain. Both paths then return
							// AppList.
							boolean hasLoaderUpdates = serviceHelper.hasPackageUpdates()
									|| PolicyServices.hasPendingUpgrades();

							CsLogger.logVerbose("RegistrationManager",
									"hasUpdates:" + hasLoaderUpdates);

							if (hasLoaderUpdates) {
								Prefs.setUpgradedPackages("");
								updatesPending  = true;
								PolicyServices.requestUpdates();
							} else {
								Environment.getInstance().stop();
								
								if (!serviceHelper.hasProvisioningItems())
									WelcomeBackProvActivity.created = false;
							}
						}
					} else {
						CsLogger.logVerbose("RegistrationManager",
								"should start ProvLoaderIntroActivity");
						next = ProvLoaderIntroActivity.class;
					}
				}
				
				// AppList is the fallback whenever nothing above chose a screen, including every
				// call with welcomeBackTest false that reaches this point.
				if (next == null) {
                    CsLogger.logDebug("RegistrationManager", "should start AppList",
						new Object[0]);
                    next = AppList.class;
				}
			}

		}

		return next;
	}

	/**
	 * should not update registration manager state here
	 * 
	 * @return true if a policy was recived and processed
	 */
	private static boolean isFinalPolicyReceived() {
		// Requires both a stored last update and a loaded policy, so a policy loaded before any
		// update still counts as not received.
		return Prefs.hasLastUpdate() && PolicyClient.getInstance().isPolicyLoaded();
	}
	
	private static boolean hasPendingInstalls(PolicyServices serviceHelper) {
		// Counts as pending if there are any loader packages, sandbox or management commands,
		// off-market commands, or uninstall commands.
		boolean hasLoadersOrUpdatesToInstall = serviceHelper.getLoaderPackages().size() > 0 ||   
				serviceHelper.hasSandboxCommand() || serviceHelper.hasMgmtCommand() ||
						serviceHelper.countOffMarketCommands() > 0
						|| serviceHelper.countUninstallCommands() > 0;
		CsLogger.logVerbose("RegistrationManager", "hasLoadersOrUpdatesToInstall = " + hasLoadersOrUpdatesToInstall);
		return hasLoadersOrUpdatesToInstall;
	}

	private static boolean hasLoadersToInstall(PolicyServices serviceHelper) {
        // Looks only at remaining installs; commands alone do not count here.
        return serviceHelper.countRemainingInstalls() > 0;
	}

	/**
	 * should not update registration manager state here
	 */
	public static boolean isProvIntroShown() {
		return Prefs.getPrefs().getBoolean(
				"pref_prov_intro_shown", false);
	}

	public static void markEulaAccepted() {

		// Sets the flag that resolveNextScreen reads before choosing EulaActivity. The log reads
		// it back to show the stored value.
		Prefs.getPrefs().putBoolean("eula_agreed_pref", true);
		CsLogger.logVerbose("RegistrationManager", "EULA AGREED = "
				+ Prefs.getPrefs().getBoolean("eula_agreed_pref", false));
	}

}
