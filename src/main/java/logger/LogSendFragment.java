/*
 * Runs the screen that sends the app's logs after the user ticks a confirmation box and types a
 * code. The box and the send button share the checkBoxConfirmed flag, which survives recreation
 * through the saved-state bundle. Pressing send reads the code and hands it to a FlowZipLogs run
 * in SEND mode; that flow reports back through onFlagChanged, which shows a message and leaves the
 * screen on success. A static entry point runs the same flow with an empty code from whatever
 * fragment is current and reports through dialogs instead.
 */
package logger;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.content.res.AppCompatResources;

import il.co.eltevik.lupagroupa.BaseFragment;
import il.co.eltevik.lupagroupa.ColorIds;
import il.co.eltevik.lupagroupa.DrawableIds;
import il.co.eltevik.lupagroupa.FlowZipLogs;
import il.co.eltevik.lupagroupa.LupaGroupResourceIds;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.MainActivity;
import il.co.eltevik.lupagroupa.StringIds2;
import il.co.eltevik.lupagroupa.StyleIds;

public class LogSendFragment extends BaseFragment {
    /**
     * The only input to the send button's enabled state; the checkbox listener flips it and it is
     * saved under SAVE_CHECK_BOX_CONFIRM.
     */
    public boolean checkBoxConfirmed = false;
    
    /**
     * Success and failure both go through showWarning, so the two messages differ only in text.
     */
    public static void showSuccessMessage(LogSendFragment logSendFragment, String msg) {
		logSendFragment.showWarning(msg);
	}

	public static void showFailureMessage(LogSendFragment logSendFragment, String msg) {
		logSendFragment.showWarning(msg);		
	}   
    
    /**
     * Needs no logger screen: the flow is bound to the fragment the screen manager currently shows
     * and sends with an empty code. If no fragment is current, nothing is sent and the home screen
     * is shown instead.
     */
    public static void sendLogWithNoInitialUi(final MainActivity mainActivity) {
    	Loggy.error("LoggerFragment", "sendLogWithNoInitalUi: " );
    	final BaseFragment baseFragment = mainActivity.getScreenManager().getCurrentFragment();
    	if(baseFragment != null) {
        		FlowZipLogs flowZipLogs = new FlowZipLogs(baseFragment, "", FlowZipLogs.Mode.SEND) {
    			@Override
    			public void onFlagChanged (boolean isReady) {
    				Loggy.error("LoggerFragment", "sendLogWithNoInitalUi: - ok: " + isReady );
    				// The dialog body is a zero-width space, so only the title is visible
    				if(isReady) {
    					mainActivity.showCustomDialog(mainActivity.getString(StringIds2.logSentTitle), "\u200b", null, DrawableIds.iconSuccess, mainActivity.getString(StringIds2.ok), null, null, null, null, true);
    				} else {
    					// The retry action calls this method again, so each retry looks up the
    					// current fragment afresh and starts a new flow.
    					mainActivity.showCustomDialog(mainActivity.getString(StringIds2.logSendFailedTitle), "\u200b", null, DrawableIds.iconError, mainActivity.getString(StringIds2.ok), mainActivity.getString(StringIds2.retry), null, ()-> {
    						Loggy.error("LoggerFragment", "sendLogWithNoInitalUi: failed - need retry");
    						sendLogWithNoInitialUi(mainActivity);
    					}, null, true);
    				}
    			}
    		};
    		
    		// Results are not returned here; they come back only through onFlagChanged above.
    		flowZipLogs.runMode();
    	} else {
    		Loggy.info("LoggerFragment", "sendLogWithNoInitalUi: got null base fragment");
    		mainActivity.getScreenManager().showHomeScreen();
    	}
    }
    
    @Override
    public void onViewReady() {
    	setToolbarTitle(getString(StringIds2.loggerTitle));
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Restore only on recreation; on first creation the field keeps its false default.
    	if(savedInstanceState != null) {
    		checkBoxConfirmed = savedInstanceState.getBoolean("SAVE_CHECK_BOX_CONFIRM");
    	}
    }
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	return inflateContentView(inflater, StyleIds.fragmentLogger, container, savedInstanceState);
    }
   
    @Override
    public void onResume() {
    	super.onResume();
    	getApp().getAnalytics().trackScreen("Logger");
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	outState.putBoolean("SAVE_CHECK_BOX_CONFIRM", checkBoxConfirmed);
    }
    
    public final void updateSendButton() {
    	// Does nothing while there is no view, so it is safe to call before creation or after
    	// teardown. The tint is chosen from the same flag as the enabled state, keeping the two in
    	// step.
    	if(getView() != null) {
    		Button sendButton = (Button) getView().findViewById(LupaGroupResourceIds.sendLogButton);
  			sendButton.setEnabled(checkBoxConfirmed);
  			if(checkBoxConfirmed) {
  				sendButton.setBackgroundTintList(AppCompatResources.getColorStateList(getContext(), ColorIds.buttonEnabledTint));
  			} else {
  				sendButton.setBackgroundTintList(AppCompatResources.getColorStateList(getContext(), ColorIds.buttonDisabledTint));
  			}      			
    	}
    }
	
	/**
	 * Assumes the view exists. An empty code shows a warning and starts no flow. On success the
	 * fragment navigates back; on failure it stays open so the user can press send again.
	 */
	public final void sendLogFromInput() {
		EditText logSendCodeView = (EditText) getView().findViewById(LupaGroupResourceIds.logCodeInput);
		final String password = logSendCodeView.getText().toString();
		if(password == null || password.isEmpty()) {
			showWarning(getString(StringIds2.emptyLogCodeWarning));
		} else {	
			FlowZipLogs flowZipLogs = new FlowZipLogs(LogSendFragment.this, password, FlowZipLogs.Mode.SEND) {
				@Override
				public void onFlagChanged(boolean isReady) {
					Loggy.error("LoggerFragment", "Send loggs " + isReady);
					if(isReady) {
						showSuccessMessage(LogSendFragment.this, "Send log succeseful!");
						LogSendFragment.this.getScreenManager().goBack();
					} else {
						showFailureMessage(LogSendFragment.this, "Send log failed!");
					}
				}
			};
			flowZipLogs.runMode();
		}
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		 CheckBox confirmAdminCheckBox = (CheckBox) view.findViewById(LupaGroupResourceIds.confirmCheckBox);
	        // The listener flips the field and then forces the box to match, so the stored flag,
	        // not the widget's own toggle, decides the checked state.
	        confirmAdminCheckBox.setOnClickListener((v)-> {
	      	  		checkBoxConfirmed = !checkBoxConfirmed;
			        ((CheckBox) v).setChecked( checkBoxConfirmed);
			        updateSendButton();
	        });
	        
	        
	        Button sendLogButton = (Button) view.findViewById(LupaGroupResourceIds.sendLogButton);
	        sendLogButton.setOnClickListener((v)-> {
	      	  sendLogFromInput();
	        });
	        
	        // Applies the flag at once, so a restored true value re-enables the button without a
	        // click.
	        updateSendButton();
	}
}
