/*
 * Builds a screen that checks a typed passcode against the stored one and offers a way to reset
 * it. onCreateView inflates the layout and picks a reason message from the hosting activity's
 * intent. It also wires up the field, the submit button and the forgot link, and the keyboard's
 * "next" action runs the same check as the submit button. A match sends ResetPassCodeEntered,
 * while a stored passcode not in "$6$" form ends the activity after an alert. onResume creates a
 * message router that finishes the activity on PasscodeSaved, and onPause stops it, so each resume
 * and pause pair owns one router.
 */
package com.dorbeno.ui.frag;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import dorbeno.api.ui.PasscodeSaved;
import dorbeno.api.ui.ResetPassCodeEntered;

import com.dorbeno.api.Msg;
import com.dorbeno.csshared.Prefs;
import com.dorbeno.csui.logging.LoggingFragment;
import com.dorbeno.dialog.ForgotPasscodeDialog;
import com.dorbeno.ipc.MsgHandler;
import com.dorbeno.ipc.MsgListener;
import com.dorbeno.ipc.MsgRouter;
import com.dorbeno.mgmt.LayoutIds2;
import com.dorbeno.mgmt.StringIds2;
import com.dorbeno.mgmt.ViewIds;
import com.dorbeno.ui.DelegateActivity2;
import com.dorbeno.util.CsLogger;
import com.dorbeno.util.CsUtils;

/**
 * 
 * Screen displayed to user to enter a passcode (once already provisioned)
 * 
 */
public final class ForgotPasscodeFragment extends LoggingFragment {
  
  /**
   * The passcode input; its text decides whether the submit button is enabled, and it becomes a
   * masked numeric field when the last saved passcode was numeric only.
   */
  EditText passcodeField;
  /**
   * The passcode submit button.
   */
  Button submitButton;
  
  /**
   * Shown with an error message after a mismatched entry and hidden again after a match.
   */
  TextView errorText;
  /**
   * Tells the user why the screen appeared, chosen from the "reason" extra of the activity's
   * intent.
   */
  private TextView reasonText;
  /**
   * A progress dialog displayed when there is a possibly long-running operation in progress.
   */
  ProgressDialog progressDialog;
  
  /**
   * Created anew in each onResume and stopped in onPause, so a router is only live while the
   * fragment is resumed.
   */
  private MsgRouter ipcClient;
  private TextView forgotLink;
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    CsLogger.logVerbose("CRASH","onCreateView");

    // Inflated with a null parent, so the root's layout parameters are not resolved against the
    // container here.
    View view = inflater.inflate(LayoutIds2.aj, null);
    reasonText = (TextView) view.findViewById(ViewIds.bX);

    // Calling equals on the literal is null-safe when the extra is absent; a missing or unknown
    // reason leaves the layout's default text in place.
    if("reason_policy_changed".equals(getActivity().getIntent().getStringExtra("reason"))){
      reasonText.setText(StringIds2.cA);
    }else if("reason_timeout".equals(getActivity().getIntent().getStringExtra("reason"))){
      reasonText.setText(StringIds2.cB);
    }
    passcodeField = (EditText) view.findViewById(ViewIds.aS);
    
    // The flag defaults to false, and in that case the layout's own input type is kept.
    if (Prefs.getPrefs().getBoolean("last_saved_passcode_numeric_only", false)) {
      passcodeField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
      passcodeField.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    passcodeField.addTextChangedListener(new TextWatcher() {

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }
      
      @Override
      public void afterTextChanged(Editable s) {
        // Empty text disables the button, so the button cannot submit a blank entry; the keyboard
        // "next" action below has no such gate.
        submitButton.setEnabled(!TextUtils.isEmpty(s));
      }
    });
    
    // Duplicates the submit button's logic for the keyboard's "next" action, so a change to one
    // copy must be made to the other.
    passcodeField.setOnEditorActionListener(new OnEditorActionListener() {
      
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only "next" is consumed; returning false for any other action lets the field apply its
        // default behaviour.
        if(actionId == EditorInfo.IME_ACTION_NEXT){
          // validate the entry
          String currentHashPass = Prefs.getUserPasscode();
          // the stored passcode must use the "$6$" hash format, otherwise an alert is shown
          boolean isNewPasswordStyle = (currentHashPass != null) && currentHashPass.startsWith("$6$");
          if(!isNewPasswordStyle){
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(StringIds2.bM);
            builder.setMessage(StringIds2.bN);
            // The alert's only button hides the keyboard and finishes the activity, so the user
            // cannot retry from this screen while the stored value is not in "$6$" form.
            builder.setPositiveButton(StringIds2.bL, new DialogInterface.OnClickListener() {
              
              @Override
              public void onClick(DialogInterface dialog, int which) {
                InputMethodManager imManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if(imManager != null){
                  imManager.hideSoftInputFromWindow(passcodeField.getWindowToken(), 0);
                }
                getActivity().finish();
              }
            });
            builder.show();
          }else{
            
            // validate the entered password 
            String pass1 = passcodeField.getText().toString();
            String currentPass = Prefs.getUserPasscode();
            
            // A null stored passcode counts as a mismatch rather than being passed to the
            // comparison.
            if(currentPass != null && CsUtils.isSameEntry(pass1, currentPass)){
              // passwords matched, raise the event indicating the passcode was entered
              errorText.setVisibility(View.INVISIBLE);
              // The screen stays open after sending; it is closed by the PasscodeSaved listener
              // that onResume registers.
              MsgHandler.send(getActivity(), new ResetPassCodeEntered());
            }else{
              errorText.setVisibility(View.VISIBLE);
              errorText.setText(StringIds2.bn);
              // Clearing the field also fires the text watcher, which disables the submit button
              // until new input arrives.
              passcodeField.getText().clear();
              // The keyboard is dismissed after a failure only in landscape; in portrait it stays
              // up for the next attempt.
              if(getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                CsLogger.logVerbose("ForgotPasscodeFragment", "landscape mode, hiding keyboard");
                InputMethodManager imManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imManager.hideSoftInputFromWindow(passcodeField.getWindowToken(), 0);
              }
            }
          }
          return true;
        }
        return false;
      }
    });
    
    // These views are looked up after the listeners above are attached. That still works because
    // the listeners only run after onCreateView returns, when both fields are set.
    submitButton = (Button) view.findViewById(ViewIds.bR);
    errorText = (TextView) view.findViewById(ViewIds.S);
    
    submitButton.setOnClickListener(new OnClickListener() {
      
      @Override
      public void onClick(View v) {
        // validate the entry
        String currentHashPass = Prefs.getUserPasscode();
        // the stored passcode must use the "$6$" hash format, otherwise an alert is shown
        boolean isNewPasswordStyle = (currentHashPass != null) && currentHashPass.startsWith("$6$");
        if(!isNewPasswordStyle){
          AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
          builder.setTitle(StringIds2.bM);
          builder.setMessage(StringIds2.bN);
          builder.setPositiveButton(StringIds2.bL, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
              InputMethodManager imManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
              if(imManager != null){
                imManager.hideSoftInputFromWindow(passcodeField.getWindowToken(), 0);
              }
              getActivity().finish();
            }
          });
          builder.show();
        }else{
          
          // validate the entered password 
          String pass1 = passcodeField.getText().toString();
          String currentPass = Prefs.getUserPasscode();
          
          if(currentPass != null && CsUtils.isSameEntry(pass1, currentPass)){
            // passwords matched, raise the event indicating the passcode was entered
            errorText.setVisibility(View.INVISIBLE);
            MsgHandler.send(getActivity(), new ResetPassCodeEntered());
          }else{
            errorText.setVisibility(View.VISIBLE);
            errorText.setText(StringIds2.bn);
            passcodeField.getText().clear();
            if(getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
              CsLogger.logVerbose("ForgotPasscodeFragment", "landscape mode, hiding keyboard");
              InputMethodManager imManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
              imManager.hideSoftInputFromWindow(passcodeField.getWindowToken(), 0);
            }
          }
        }
      }
    });
    
    forgotLink = (TextView) view.findViewById(ViewIds.ab);
    forgotLink.setOnClickListener(new OnClickListener() {
      
      @Override
      public void onClick(View v) {
        CsLogger.logVerbose("ForgotPasscodeFragment", "forgot passcode clicked");
        // verify internet connection
        ConnectivityManager cm = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // An alert is shown when there is no active network or it is not connected, and its button
        // only dismisses it. If the connectivity service is null, the check is skipped and the
        // reset dialog opens anyway.
        if(cm != null && (cm.getActiveNetworkInfo() == null || !cm.getActiveNetworkInfo().isConnected())){
          AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
          builder.setTitle(StringIds2.bD);
          builder.setPositiveButton(StringIds2.bL, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
          });
          builder.show();
        }else{
          Intent intent = new Intent(getActivity(), DelegateActivity2.class); 
          // FLAG_ONE_SHOT lets the dialog fire this intent into DelegateActivity2 only once, with
          // request code 0.
          PendingIntent delegate = PendingIntent.getActivity(getActivity(), 0, intent, PendingIntent.FLAG_ONE_SHOT);
          ForgotPasscodeDialog.show(getActivity(), delegate);
        }
      }
    });
    
    CsLogger.logVerbose("CRASH","onCreateView - post bind views");

    return view;
  }
  
  

  @Override
  public void onResume() {
    super.onResume();
    ipcClient = new MsgRouter(getActivity(), null);
    // A new listener is registered on every resume; receiving PasscodeSaved dismisses any progress
    // dialog and finishes the host activity.
    ipcClient.register(PasscodeSaved.class, new MsgListener() {

      @Override
      public void onMessage(Msg msg) {
        CsLogger.logVerbose("ForgotPasscodeFragment", "new password saved. starting provisioning");
        if(progressDialog != null){
          progressDialog.dismiss();
        }
        getActivity().finish();
      }
    });
    // show the keyboard for the passcode field
    InputMethodManager imManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    // Restarting input and toggling the soft keyboard with SHOW_FORCED, then focusing the field,
    // lets typing begin without a tap.
    imManager.restartInput(passcodeField);
    imManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    passcodeField.requestFocus();
  }
  
  @Override
  public void onDetach() {
    CsLogger.logVerbose("CRASH","ResetFrag-onDetach");
    super.onDetach();
  }

  @Override
  public void onPause() {
    super.onPause();
    CsLogger.logVerbose("CRASH","ResetFrag-onPause");
    // A showing progress dialog is dismissed before the fragment leaves the foreground.
    if(progressDialog != null && progressDialog.isShowing()){
      progressDialog.dismiss();
    }
    // Pairs with the router created in onResume, so PasscodeSaved is not handled while the
    // fragment is paused.
    ipcClient.stopAll();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    CsLogger.logVerbose("CRASH","ResetFrag-onDestroy");
  }
}
