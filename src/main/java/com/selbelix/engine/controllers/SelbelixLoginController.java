/*
 * Login screen: the button sends the username and password to a URL taken from the app config, and
 * a successful reply starts a configuration update through ConfigManager. Results come through the
 * LoadCallback methods, which hide the activity indicator and show an error dialog on any failure.
 * A broadcast receiver listens for the configuration update start, progress and completion
 * actions. It is registered in onCreate and removed in onDestroy. The last username is saved as a
 * preference and restored into the field on the next launch.
 */
package com.selbelix.engine.controllers;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import com.selbelix.engine.BaseRootActivity;
import com.selbelix.engine.LayoutResources;
import com.selbelix.engine.ResColor;
import com.selbelix.engine.ViewIdResources;
import com.selbelix.engine.asset.AssetLoader;
import com.selbelix.engine.asset.CachePolicy;
import com.selbelix.engine.asset.LoadCallback;
import com.selbelix.engine.drawables.TintedColorDrawable;
import com.selbelix.engine.general.Analytics;
import com.selbelix.engine.general.ConfigManager;
import com.selbelix.engine.helpers.NotificationHelper;
import com.selbelix.engine.helpers.RecyclableBitmapDrawable;
import com.selbelix.engine.helpers.StringUtils;
import com.selbelix.engine.helpers.ValueConverter;
import com.selbelix.engine.widget.CrystalButton;

import java.util.HashMap;
import java.util.Locale;

import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.ProgressBar;


public class SelbelixLoginController extends BaseRootActivity implements LoadCallback {


    EditText usernameField;
    EditText passwordField;
    ProgressBar activityIndicator;
    ProgressBar progressBar;
    BroadcastReceiver confUpdateReceiver;
	

	
	
	/**
	 * Copies the Progress extra into the bar. The bar's maximum is set to 100 in onCreate, so the
	 * value reads as a percentage, and a missing extra resets it to 0.
	 */
	final void updateProgress(Intent intent) {
		progressBar.setProgress(intent.getIntExtra("Progress", 0));
	}
    
	
    
    
    @Override
	public final void onImageLoaded(RecyclableBitmapDrawable b, Object aTag) {
    }
    

	/**
	 * Any load failure is reported as a connectivity problem, whatever the actual cause.
	 */
	@Override
	public final void onImageFailed(Throwable e, Object aTag) {
		activityIndicator.setVisibility(View.GONE);
		NotificationHelper.showErrorDialog("Network connectivity error. Make sure an active Internet connection is available.", "Error");
	}


	@Override
	public final void onDataLoaded(HashMap data, Object aTag) {
		activityIndicator.setVisibility(View.GONE);
		if(data == null) {
			NotificationHelper.showErrorDialog("Invalid response from login server", "Error");
		}
		else {
			// The reply counts as successful only if success converts to a non-zero integer, and a
			// missing value counts as failure. An error text sent by the server is preferred over
			// the generic message.
			Integer success = ValueConverter.toInteger(data.get("success"));
			if(success == null || success == 0) {
				String error = (String)data.get("error");
				NotificationHelper.showErrorDialog(error != null ? error : "Invalid response from login server", "Error");
			}
			else {
				String confId = (String)data.get("confId");
				String confType = (String)data.get("confType");
				// Even on success, both confId and confType are required before the update is
				// started.
				if(confId == null || confType == null) {
					String error = (String)data.get("error");
					NotificationHelper.showErrorDialog(error != null ? error : "Incomplete response from login server", "Error");
				}
				else {
					ConfigManager.getInstance().startUpdate(confId, confType);
				}
			}
		}
	}


	
	public void buttonPressed(View aSender) {

		// The keyboard is hidden and focus is moved to the layout, so the text fields lose focus
		// before the request.
		final InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(aSender.getWindowToken(), 0);
		
        Window w = this.getWindow();
        w.findViewById(ViewIdResources.linearLayout).requestFocus();
        
        // An empty username ends the action silently, with no error and no request.
        if(usernameField.getText().toString().length() == 0)
        	return;

        ConfigManager.getInstance().setPreference(usernameField.getText().toString(), "SelbelixLoginUsername", String.class);
        // The password is not kept: a null value removes any copy stored earlier.
        ConfigManager.getInstance().setPreference(null, "SelbelixLoginPassword", String.class);
        
        // The login URL is a format string from the app config. Its two placeholders receive the
        // URL-encoded username and then the password, in that order. Without this URL the button
        // does nothing more, though the username has already been saved.
        String formatUrl = (String)ConfigManager.getInstance().appPlist.get("SelbelixDashboardLoginUrl");
        if(formatUrl == null)
        	return;
        String finalUrl = String.format(Locale.US, formatUrl, StringUtils.urlEncode(usernameField.getText().toString()), StringUtils.urlEncode(passwordField.getText().toString()));

 		activityIndicator.setVisibility(View.VISIBLE);
 		// NoCacheLookup asks for a fresh reply. A map returned at once goes through the same
 		// onDataLoaded path as a callback result.
 		HashMap data = AssetLoader.getInstance().loadPlist(finalUrl, CachePolicy.NoCacheLookup, this, null, this);
 		if(data != null)
 			onDataLoaded(data, null);
 		
 		// The login event is logged whenever a request is made, whatever its outcome.
 		Analytics.getInstance().logEvent("visualizerLogin", usernameField.getText().toString());
	}
	
	
	/**
	 * Resets the progress bar to 0 and shows it together with the indicator. hideLoading undoes
	 * both.
	 */
	final void showLoading() {
		activityIndicator.setVisibility(View.VISIBLE);
		progressBar.setProgress(0);
		progressBar.setVisibility(View.VISIBLE);
	}

	
	final void hideLoading() {
		activityIndicator.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
	}
	
	
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutResources.appixialogincontroller);

        setActionBarBackground(new TintedColorDrawable(getResources().getColor(ResColor.defaultTitlebarTint)), true);

        Window window = this.getWindow();
       
        usernameField = (EditText)window.findViewById(ViewIdResources.textfieldUsername);
        String lastUser = (String)ConfigManager.getInstance().getPreference("SelbelixLoginUsername", String.class);
        if(lastUser != null)
        	usernameField.setText(lastUser);

        passwordField = (EditText)window.findViewById(ViewIdResources.textfieldPassword);
        // Only a password stored earlier can be restored here, because buttonPressed clears this
        // preference on every login.
        String lastPass = (String)ConfigManager.getInstance().getPreference("SelbelixLoginPassword", String.class);
        if(lastPass != null)
        	passwordField.setText(lastPass);
        
		activityIndicator = (ProgressBar)window.findViewById(ViewIdResources.activityIndicator);
		activityIndicator.setVisibility(View.GONE);
        progressBar = (ProgressBar)window.findViewById(ViewIdResources.progressBar);
		progressBar.setMax(100);
		progressBar.setVisibility(View.GONE);
        
        CrystalButton sButton = (CrystalButton)window.findViewById(ViewIdResources.buttonLogin);
        sButton.setText("Login");
    	sButton.setTintColor(getResources().getColor(ResColor.selbelixLoginButton));
        sButton.setOnClickListener(new LoginClickListener(this));

        IntentFilter confUpdateFilter = new IntentFilter();
    	confUpdateFilter.addAction("com.selbelix.confUpdateStart");
    	confUpdateFilter.addAction("com.selbelix.confUpdateComplete");
    	confUpdateFilter.addAction("com.selbelix.confUpdateProgress");
    	confUpdateReceiver = new LoginConfigReceiver(this);
        registerReceiver(confUpdateReceiver, confUpdateFilter);
    }


	@Override
	protected void onDestroy() {
		// Unregistering here pairs with the registration in onCreate. Skipping it would leak the
		// receiver when the activity is destroyed.
		unregisterReceiver(confUpdateReceiver);
		super.onDestroy();
	}

	
	
}
