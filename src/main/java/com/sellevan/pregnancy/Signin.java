/*
 * Signs the user in with a Google account and then registers them with the app's server. onCreate
 * shows a dialog. Cancelling it, or pressing its cancel button, finishes the activity, while the
 * sign-in button checks the network and Play services and launches Google sign-in with request
 * code 9001. The result comes back through onActivityResult to handleSignInResult, which stores
 * the email, account id and display name in the default shared preferences. send_user then posts
 * these to user.php and saves the user id, avatar, secure token, name and letter returned by the
 * server.
 */
package com.sellevan.pregnancy;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Signin extends AppCompatActivity {
    public GoogleSignInClient mGoogleSignInClient;

    /**
     * Callbacks created in each send_user call. They handle the response and the error of the
     * registration request.
     */
    public VolleyCallback2 voll;
    public VolleyCallbackError voll2;
    public SharedPreferences sp;
    public GoogleApiClient mGoogleApiClient;

    /**
     * Returns true only when Play services report SUCCESS. Otherwise it shows Google's resolution
     * dialog with request code 1 and returns false.
     */
    private boolean checkGooglePlayServices() {
        int check = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (check != ConnectionResult.SUCCESS) {
            GoogleApiAvailability.getInstance().getErrorDialog(this, check, 1).show();
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 9001 matches the code used in show_dialog_drive. Any other request code only reaches the
        // superclass.
        if (requestCode == 9001) {
            // Turn the sign-in result intent into a completed task
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

            handleSignInResult(task);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signin);
        sp = PreferenceManager.getDefaultSharedPreferences(this);


        // DEFAULT_SIGN_IN plus requestEmail gives the id, display name and email that
        // handleSignInResult stores.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewLayout = inflater.inflate(R.layout.dialog_drive, null);

        builder.setView(viewLayout);

        // Dismissing the dialog with back or an outside tap finishes the activity, just like the
        // cancel button.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                finish();
            }
        });

        builder.setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();

                    }
                });

        builder.setPositiveButton(getString(R.string.sign_in), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        show_dialog_drive();

                    }
                });


        // Create the alert dialog from the builder
        AlertDialog dialog = builder.create();

        // Finally, display the alert dialog
        dialog.show();

    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult rethrows a failed sign-in as ApiException, so the writes below run only
            // for a signed-in account.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            // Signed in successfully, store the account data.

            sp.edit().putString("drive", account.getEmail()).commit();

            // Each value uses its own commit(), which writes synchronously, so send_user can read
            // all three back from sp right away.
            sp.edit().putString("acc_id", account.getId()).commit();
            sp.edit().putString("display_name", account.getDisplayName()).commit();
            Log.e("oooo="+account.getEmail(),"="+account.getId());
            send_user();
        } catch (ApiException e) {
            // On failure the error text is shown in a toast, and the activity is not finished
            // here.
            Toast.makeText(this, "" + e.toString(), Toast.LENGTH_SHORT).show();

        }
    }
    /**
     * True only when an active network exists and reports that it is connected.
     */
    public boolean isDeviceOnline() {
        ConnectivityManager connMgr =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        } else {
            return false;
        }
    }
    public void send_user() {
        // Non-cancelable progress dialog that the success, parse-error and network-error paths
        // each dismiss.
        final ProgressDialog loading = ProgressDialog.show(this,null,getString(R.string.please_wait),false,false);
        loading.show();

        RequestQueue queue = Volley.newRequestQueue(this);
        voll = new VolleyCallback2() {
            @Override
            public void onSuccess(String result) {
                try {

                    // The response must be a JSON array. Every object writes the same preference
                    // keys, so when there are several rows the last one wins.
                    JSONArray array = new JSONArray(result);

                    for (int i = 0; i < array.length(); i++) {

                        JSONObject json_data = array.getJSONObject(i);

                        int id = json_data.getInt("id");

                        // user_id is committed before the check below reads it back. An id of 0
                        // counts as no user and skips the topic subscription.
                        sp.edit().putInt("user_id", id).commit();

                        sp.edit().putString("ava", json_data.getString("avatar_link")).commit();
                        sp.edit().putString("secure", json_data.getString("secure")).commit();
                        sp.edit().putString("user_name", json_data.getString("name")).commit();
                        sp.edit().putString("letter", json_data.getString("letter")).commit();

                        // finish() only schedules the end of the activity, so the subscription and
                        // dismiss below still run in this callback.
                        finish();
                        if (sp.getInt("user_id", 0) != 0) {

                            // The topic name encodes the language and the user id. For example, a
                            // Russian locale with user 42 subscribes to /topics/preg_2_user_id_42,
                            // and any other locale uses preg_1.
                            FirebaseMessaging.getInstance().subscribeToTopic("/topics/preg_" + (Locale.getDefault().getLanguage().equals("ru") ? 2 : 1) + "_user_id_" + sp.getInt("user_id", 0));
                        }

                        loading.dismiss();
                    }
                } catch (JSONException e) {
                    loading.dismiss();
                    Toast.makeText(Signin.this, e.getMessage().toString(), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }

            }
        };
        // A network or server error dismisses the dialog, finishes the activity and toasts
        // Volley's message. valueOf turns a null message into the text "null".
        voll2 = new VolleyCallbackError() {
            @Override
            public void onSuccess(VolleyError result) {
                loading.dismiss();
                finish();
                Toast.makeText(Signin.this, String.valueOf(result.getMessage()), Toast.LENGTH_LONG).show();

            }
        };

        String url = Constants.site + "/user.php";


// The form fields are the values handleSignInResult just committed. "photo" is not written
// anywhere in this class, so it sends whatever an earlier write stored, or "".
Map<String, String>  params = new HashMap<String, String>();
        params.put("username", sp.getString("display_name", ""));
        params.put("google_id", sp.getString("acc_id", ""));
        params.put("email", sp.getString("drive", ""));
        params.put("avatar", sp.getString("photo","" ));
        // pass is the first 6 hex characters of a random UUID with its dashes removed. For
        // example, a UUID starting 3f2a9c1e- gives 3f2a9c.
        params.put("pass", UUID.randomUUID().toString().replaceAll("-","").substring(0,6));
        // secure is Constants.md5 of the email, a fixed string and the Google account id,
        // concatenated in that order.
        params.put("secure", Constants.md5(sp.getString("drive", "") + "SECURE_SALT_PLACEHOLDER" + sp.getString("acc_id", "")));



        // SListener2 and SListenerError carry the two callbacks above, and params go to the POST
        // request.
        queue.add(new Utils.SStringRequest(Request.Method.POST, url, new Utils.SListener2(this,
                voll), new Utils.SListenerError(this, voll2), params));


    }

    /**
     * Launches Google sign-in only when the device is online and Play services are ready. The
     * early return keeps the activity alive for onActivityResult, while both failure cases fall
     * through to finish().
     */
    public void show_dialog_drive() {
        if (isDeviceOnline()) {
            if (checkGooglePlayServices()) {
                Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                startActivityForResult(signInIntent, 9001);
                return;
            }

        } else {
            Toast.makeText(this, "No network connection available.", Toast.LENGTH_LONG).show();
        }
        finish();

    }
}
