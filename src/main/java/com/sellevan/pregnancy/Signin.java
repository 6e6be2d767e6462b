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
import androidx.appcompat.app.AlertController;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.internal.zzh;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.ApiExceptionUtil;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Signin extends AppCompatActivity {
    public GoogleSignInClient mGoogleSignInClient;

    public VolleyCallback2 voll;
    public VolleyCallbackError voll2;
    public SharedPreferences sp;
    public GoogleApiClient mGoogleApiClient;

    private boolean checkGooglePlayServices() {
        int check = GoogleApiAvailability.c.c(this);
        if (check != ConnectionResult.SUCCESS) {
            GoogleApiAvailability.c.a(this, check, 1).show();
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 9001) {
            // Turn the sign-in result intent into a completed task
            GoogleSignInResult result = zzh.a(data);
            Task<GoogleSignInAccount> task;
            if (result == null) {
                task = Tasks.a(ApiExceptionUtil.a(Status.c));
            } else if (result.s().C() && result.a() != null) {
                task = Tasks.a(result.a());
            } else {
                task = Tasks.a(ApiExceptionUtil.a(result.s()));
            }

            handleSignInResult(task);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signin);
        sp = PreferenceManager.getDefaultSharedPreferences(this);


        GoogleSignInOptions.Builder gso2 = new GoogleSignInOptions.Builder(GoogleSignInOptions.f);
        GoogleSignInOptions gso = gso2

                .b()
                .a();

        Preconditions.a(gso);
        mGoogleSignInClient = new GoogleSignInClient(this, gso);

        int dialogTheme = AlertDialog.a(this, 0);
        ContextThemeWrapper themedContext = new ContextThemeWrapper(this, AlertDialog.a(this, dialogTheme));
        AlertController.AlertParams params = new AlertController.AlertParams(themedContext);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewLayout = inflater.inflate(R.layout.dialog_drive, null);

        params.z = viewLayout;
        params.y = 0;
        params.E = false;

        params.s = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                finish();
            }
        };

        params.o = getString(R.string.cancel);
        params.q = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();

                    }
                };

        params.i = getString(R.string.sign_in);
        params.k = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        show_dialog_drive();

                    }
                };


        // Create the alert dialog from the collected parameters
        AlertDialog dialog = new AlertDialog(params.a, dialogTheme);
        params.a(dialog.c);
        dialog.setCancelable(params.r);
        if (params.r) {
            dialog.setCanceledOnTouchOutside(true);
        }
        dialog.setOnCancelListener(params.s);
        dialog.setOnDismissListener(params.t);
        DialogInterface.OnKeyListener keyListener = params.u;
        if (keyListener != null) {
            dialog.setOnKeyListener(keyListener);
        }

        // Finally, display the alert dialog
        dialog.show();

    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.a(ApiException.class);

            // Signed in successfully, store the account data.

            sp.edit().putString("drive", account.z()).commit();

            sp.edit().putString("acc_id", account.C()).commit();
            sp.edit().putString("display_name", account.y()).commit();
            Log.e("oooo="+account.z(),"="+account.C());
            send_user();
        } catch (ApiException e) {
            Toast.makeText(this, "" + e.toString(), Toast.LENGTH_SHORT).show();

        }
    }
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
        final ProgressDialog loading = ProgressDialog.show(this,null,getString(R.string.please_wait),false,false);
        loading.show();

        RequestQueue queue = Volley.a(this);
        voll = new VolleyCallback2() {
            @Override
            public void onSuccess(String result) {
                try {

                    JSONArray array = new JSONArray(result);

                    for (int i = 0; i < array.length(); i++) {

                        JSONObject json_data = array.getJSONObject(i);

                        int id = json_data.getInt("id");

                        sp.edit().putInt("user_id", id).commit();

                        sp.edit().putString("ava", json_data.getString("avatar_link")).commit();
                        sp.edit().putString("secure", json_data.getString("secure")).commit();
                        sp.edit().putString("user_name", json_data.getString("name")).commit();
                        sp.edit().putString("letter", json_data.getString("letter")).commit();

                        finish();
                        if (sp.getInt("user_id", 0) != 0) {

                            FirebaseMessaging.a().a("/topics/preg_user_id_" + sp.getInt("user_id", 0));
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
        voll2 = new VolleyCallbackError() {
            @Override
            public void onSuccess(VolleyError result) {
                loading.dismiss();
                finish();
                Toast.makeText(Signin.this, String.valueOf(result.getMessage()), Toast.LENGTH_LONG).show();

            }
        };

        String url = Constants.site + "/user.php";


Map<String, String>  params = new HashMap<String, String>();
        params.put("username", sp.getString("display_name", ""));
        params.put("google_id", sp.getString("acc_id", ""));
        params.put("email", sp.getString("drive", ""));
        params.put("avatar", sp.getString("photo","" ));
        params.put("pass", UUID.randomUUID().toString().replaceAll("-","").substring(0,6));
        params.put("secure", Constants.md5(sp.getString("drive", "") + "SECURE_SALT_PLACEHOLDER" + sp.getString("acc_id", "")));



        queue.a(new Utils.SStringRequest(Request.Method.POST, url, new Utils.SListener2(this,
                voll), new Utils.SListenerError(this, voll2), params));


    }

    public void show_dialog_drive() {
        if (isDeviceOnline()) {
            if (checkGooglePlayServices()) {
                Intent signInIntent = mGoogleSignInClient.h();
                startActivityForResult(signInIntent, 9001);
                return;
            }

        } else {
            Toast.makeText(this, "No network connection available.", Toast.LENGTH_LONG).show();
        }
        finish();

    }
}
