/*
 * Shows the Google account name and the coin balance, toggles the light pad theme, and opens
 * outside links from a row of buttons. State lives in default SharedPreferences under
 * account_name, account_email, padTheme, coin_amount and userhash. onCreate loads prefs and builds
 * the sign-in client before onCreateView reads them. The client connects in onStart and
 * disconnects in onStop. Sign-in starts an activity with request code 9001, and onActivityResult
 * passes that result to handleSignInResult, which stores the account and starts the auth task.
 */
package com.lanmetra.drumpadsm.menu;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmetra.drumpadsm.R;
import com.lanmetra.drumpadsm.download.AuthTask;
import com.lanmetra.drumpadsm.download.BalanceTask;
import com.lanmetra.drumpadsm.util.ConnectivityUtil;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

public class SettingsFragment extends Fragment
                                implements View.OnClickListener, GoogleApiClient.OnConnectionFailedListener {

    private Button accountButton;
    private TextView coinsView;
    /**
     * "0" means no account is signed in. It is the only value for which the account button starts
     * sign-in.
     */
    private String accountName = "0";
    /**
     * Loaded in setupGoogleSignIn during onCreate, which runs before onCreateView reads it.
     */
    private SharedPreferences prefs;
    private GoogleApiClient apiClient;
    /**
     * Read once from prefs, "nohash" when absent, and passed to the balance task.
     */
    private String userHash = "";
    private String coinAmount = "";

    public interface SettingsListener {

    }

    private void handleSignInResult(GoogleSignInResult result) {
        // A failed or cancelled sign-in changes nothing.
        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();
            // Name and email are stored so that later views show the name and run the balance
            // task.
            prefs.edit().putString("account_name", acct.getDisplayName()).apply();
            prefs.edit().putString("account_email", acct.getEmail()).apply();
            accountName = acct.getDisplayName();
            accountButton.setText(acct.getDisplayName());
            // Any response other than "1", none included, shows the stored coin_amount once the
            // task is done; the screen does not wait for it.
            new AuthTask(getContext(), acct.getEmail()) {
                @Override
                protected void onPostExecute(Object response) {
                    if (!"1".equals(response))
                        coinsView.setText(prefs.getString("coin_amount", ""));
                }
            }.execute();
        }
    }

    private void setupGoogleSignIn() {
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        userHash = prefs.getString("userhash", "nohash");
        // Asks for the email scope, which gives the address passed to AuthTask.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        apiClient = new GoogleApiClient.Builder(getContext())
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .addOnConnectionFailedListener(this)
                .build();
    }

    private void startSignIn() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(apiClient);
        // The request code 9001 must match the check in onActivityResult.
        startActivityForResult(signInIntent, 9001);
    }

    public static SettingsFragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public SettingsFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        Button contactUsButton = (Button) view.findViewById(R.id.button_contact_us);
        accountButton = (Button) view.findViewById(R.id.button_account);
        coinsView = (TextView) view.findViewById(R.id.text_view_coins);
        Button moreAppsButton = (Button) view.findViewById(R.id.button_more_apps);
        Button rateUsButton = (Button) view.findViewById(R.id.button_rate_us);
        Button privacyPolicyButton = (Button) view.findViewById(R.id.button_privacy_policy);
        Button vkButton = (Button) view.findViewById(R.id.button_vk);
        Button facebookButton = (Button) view.findViewById(R.id.button_facebook);
        Button youtubeButton = (Button) view.findViewById(R.id.button_youtube);

        contactUsButton.setOnClickListener(this);
        accountButton.setOnClickListener(this);
        moreAppsButton.setOnClickListener(this);
        rateUsButton.setOnClickListener(this);
        privacyPolicyButton.setOnClickListener(this);
        vkButton.setOnClickListener(this);
        facebookButton.setOnClickListener(this);
        youtubeButton.setOnClickListener(this);

        Switch switchPadLight = (Switch) view.findViewById(R.id.switch_pad_light);
        // Only a stored "light" turns the switch on; any other value leaves it off.
        if (prefs.getString("padTheme", "default").equals("light"))
            switchPadLight.setChecked(true);
        // Each toggle writes padTheme immediately; there is no separate save step.
        switchPadLight.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    prefs.edit().putString("padTheme", "light").apply();
                else
                    prefs.edit().putString("padTheme", "default").apply();
            }
        });

        // A missing name reads as "0", the same as signed out, so the button keeps its layout
        // text.
        if (!prefs.getString("account_name", "0").equals("0")) {
            this.accountName = prefs.getString("account_name", "0");
            accountButton.setText(this.accountName);
        }
        if (!prefs.getString("account_email", "0").equals("0")) {
            // The balance task runs only after an email has been saved. The amount shown is read
            // from prefs once the task is done; the screen does not wait for it.
            new BalanceTask(getContext(), userHash) {
                @Override
                protected void onPostExecute(Object result) {
                    coinAmount = prefs.getString("coin_amount", "0");
                    coinsView.setText(coinAmount);
                }
            }.execute();
        }

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with other request codes only reach the superclass.
        if (requestCode == 9001) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SettingsListener) {
        }
    }

    @Override
    public void onCreate(@android.support.annotation.Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

        }
        setupGoogleSignIn();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Any connection failure shows the same no-internet toast, whatever its cause.
        Toast.makeText(getContext(), getString(R.string.connection_detector_no_internet), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the disconnect in onStop().
        apiClient.connect();
    }

    @Override
    public void onStop() {
        super.onStop();
        apiClient.disconnect();
    }

    @Override
    public void onClick(View v) {
        // Each listed button hands the context to a ConnectivityUtil helper; ids not listed do
        // nothing.
        switch (v.getId()) {
            case R.id.button_account:
                // Once a name is stored, tapping the account button does nothing.
                if (accountName.equals("0"))
                    startSignIn();
                break;
            case R.id.button_more_apps:
                ConnectivityUtil.openMoreApps(getContext());
                break;
            case R.id.button_contact_us:
                ConnectivityUtil.openContactUs(getContext());
                break;
            case R.id.button_rate_us:
                ConnectivityUtil.openRateUs(getContext());
                break;
            case R.id.button_privacy_policy:
                ConnectivityUtil.openPrivacyPolicy(getContext());
                break;
            case R.id.button_vk:
                ConnectivityUtil.openVk(getContext());
                break;
            case R.id.button_facebook:
                ConnectivityUtil.openFacebook(getContext());
                break;
            case R.id.button_youtube:
                ConnectivityUtil.openYoutube(getContext());
                break;
        }
    }
}
