/*
 * Shows a login form, posts the typed user and password as JSON to the sales admin auth endpoint
 * with OkHttp, and opens MainActivity with the URL the server returns. Views, context and the
 * "NERUSONEWV" shared preferences are gathered in ViewHolder during onCreate, so every other
 * method depends on onCreate having run first. A successful login stores the LEMBRAR_SENHA flag
 * and, when the box is checked, the URL under URL_HASH. On the next start, autoLogin reads both
 * and skips the form. Controls are disabled while a request is in flight and re-enabled by the
 * callback or by onStop.
 */
package com.example.user149864.nerusonewv;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import br.com.nerusconsultoria.nerusonewv.R;

import com.example.user149864.nerusonewv.entity.LoginResult;
import com.example.user149864.nerusonewv.entity.User;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends AppCompatActivity implements View.OnClickListener {

    /**
     * Key of the boolean flag that onCreate reads to decide whether to try autoLogin.
     */
    private static final String LEMBRAR_SENHA = "LEMBRAR_SENHA";
    private static final String USUARIO = "USERNAME";
    private static final String SENHA = "PASSWORD";

    /**
     * Filled in onCreate; the network callbacks reach the views through it after the request
     * returns.
     */
    private ViewHolder mViewHolder = new ViewHolder();
    /**
     * Created once in onCreate and reused by the success callback, which is why onCreate
     * suppresses the CommitPrefEdits lint.
     */
    private SharedPreferences.Editor editor;

    private class ViewHolder {
        ProgressBar progressBar;
        Button btnLogar;
        CheckBox cbLembrarSenha;
        EditText etUsuario, etSenha;
        Runnable mRunnable;
        Context mContext;
        RelativeLayout relative;
        SharedPreferences preferences;
    }

    @SuppressLint("CommitPrefEdits")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mViewHolder.mContext = this;
        mViewHolder.preferences = getApplicationContext().getSharedPreferences("NERUSONEWV", Context.MODE_PRIVATE);

        mViewHolder.btnLogar = findViewById(R.id.btnLogar);
        mViewHolder.btnLogar.setOnClickListener(this);

        mViewHolder.cbLembrarSenha = findViewById(R.id.cbLembrarSenha);
        mViewHolder.etUsuario = findViewById(R.id.etUsuario);
        mViewHolder.etSenha = findViewById(R.id.etSenha);
        mViewHolder.progressBar = findViewById(R.id.progressBar);
        mViewHolder.relative = findViewById(R.id.relative);
        editor = mViewHolder.preferences.edit();

        // The flag only starts autoLogin; the form still stays if there is no network or no stored
        // URL.
        if (mViewHolder.preferences.getBoolean(LEMBRAR_SENHA, false))
            autoLogin();
    }

    /**
     * Recurses through nested ViewGroups and toggles only leaf views, never the groups themselves.
     * For example, a LinearLayout inside relative that holds two EditTexts gets both EditTexts
     * toggled while its own enabled state stays unchanged.
     */
    private void disableEnableControls(boolean enable, ViewGroup vg){
        for (int i = 0; i < vg.getChildCount(); i++){
            View child = vg.getChildAt(i);
            if (child instanceof ViewGroup){
                disableEnableControls(enable, (ViewGroup)child);
            } else {
                child.setEnabled(enable);
            }
        }
    }

    /**
     * Requires a connected Wi-Fi or mobile network, otherwise it shows a toast and leaves the form
     * usable. MainActivity writes "" to URL_HASH on logout, so after a logout the flag may still
     * be true while this method falls through without navigating.
     */
    private void autoLogin(){

        ConnectivityManager cm = (ConnectivityManager)mViewHolder.mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI), mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        boolean isConnected = (wifi != null && wifi.isConnected()) || (mobile != null && mobile.isConnected());

        if (!isConnected){
            Toast.makeText(mViewHolder.mContext, "Por favor, verifique sua conexão com a internet", Toast.LENGTH_SHORT).show();
            return;
        }

        final String urlHash = mViewHolder.preferences.getString("URL_HASH", "");

        if (!urlHash.isEmpty())
            main(urlHash);
    }

    /**
     * Locks the form and shows the spinner, then sends one asynchronous POST. Every path in the
     * callbacks re-enables the controls.
     */
    private void autenticar(String usuario, String senha){
        disableEnableControls(false, mViewHolder.relative);
        mViewHolder.progressBar.setVisibility(View.VISIBLE);

        final User user = new User();
        user.setUsuario(usuario);
        user.setSenha(senha);

        // UserToJson returns null on JSONException, so requireNonNull throws here before any
        // request is built.
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), Objects.requireNonNull(UserToJson(user)));
        final Request request = new Request.Builder()
                .url("http://sales.example/sales_admin/login/auth")
                .post(requestBody)
                .build();

        // A new client is built on each attempt, with a 40 s connect timeout and a 30 s read
        // timeout.
        final OkHttpClient cli = new OkHttpClient().newBuilder()
                .connectTimeout(40, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();

        // The Runnable is invoked directly below on the calling thread; enqueue does the network
        // work on OkHttp's threads, and its callbacks arrive off the main thread, hence
        // runOnUiThread for every view change.
        mViewHolder.mRunnable = new Runnable() {
            @Override
            public void run() {
                cli.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        e.printStackTrace();

                        // Restores the form and reports connection failure, including timeouts.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                disableEnableControls(true, mViewHolder.relative);
                                mViewHolder.progressBar.setVisibility(View.GONE);
                                Toast.makeText(mViewHolder.mContext, "Não foi possível conectar ao servidor", Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, final Response response) throws IOException {
                        // The body is read on the callback thread before switching to the UI.
                        // Every '[' and ']' is stripped so that a reply such as
                        // [{"response":true}] parses as a single object.
                        final String jsonData = response.body().string().replace("[", "").replace("]","");

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                disableEnableControls(true, mViewHolder.relative);

                                // Only a 2xx status takes this branch; the JSON's own response
                                // flag then decides whether the login succeeded.
                                if (response.isSuccessful()) {
                                    LoginResult loginResult = new Gson().fromJson(jsonData, LoginResult.class);

                                    if (!loginResult.getResponse()){
                                        Toast.makeText(mViewHolder.mContext, loginResult.getMessage(), Toast.LENGTH_LONG).show();
                                    } else {
                                        //Salvar ou alterar flag para entrar na aplicação automaticamente quando necessario
                                        editor.putBoolean(LEMBRAR_SENHA, mViewHolder.cbLembrarSenha.isChecked());

                                        //Salvar a URL de acesso quando necessario
                                        if (mViewHolder.cbLembrarSenha.isChecked())
                                            editor.putString("URL_HASH", loginResult.getUrl());

                                        // The flag is always written, but the URL only when the
                                        // box is checked. So an unchecked login sets the flag to
                                        // false and leaves any older URL_HASH unused.
                                        editor.apply();

                                        main(loginResult.getUrl());
                                    }
                                } else {
                                    // For a non-2xx status the body may not be JSON. If parsing
                                    // throws or yields null, the toast shows the status instead,
                                    // e.g. "Erro no servidor: 500".
                                    LoginResult loginResult = null;
                                    try {
                                        loginResult = new Gson().fromJson(jsonData, LoginResult.class);
                                    } catch (JsonSyntaxException e) {
                                        e.printStackTrace();
                                    }
                                    Toast.makeText(mViewHolder.mContext, loginResult != null ? loginResult.getMessage() : "Erro no servidor: " + response.code(), Toast.LENGTH_LONG).show();
                                }
                                // Runs for every response outcome; on success main has already
                                // started the next activity.
                                mViewHolder.progressBar.setVisibility(View.GONE);
                            }
                        });

                    }
                });
            }
        };

        mViewHolder.mRunnable.run();

    }

    /**
     * Resets the spinner and controls so the form is usable if the user comes back after leaving
     * mid-request.
     */
    @Override
    protected void onStop() {
        super.onStop();
        mViewHolder.progressBar.setVisibility(View.GONE);
        disableEnableControls(true, mViewHolder.relative);
    }

    /**
     * Connectivity is checked before the view id, so any click while offline only shows the toast.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();

        ConnectivityManager cm = (ConnectivityManager)mViewHolder.mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI), mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        boolean isConnected = (wifi != null && wifi.isConnected()) || (mobile != null && mobile.isConnected());

        if (!isConnected){
            Toast.makeText(mViewHolder.mContext, "Por favor, verifique sua conexão com a internet", Toast.LENGTH_SHORT).show();
            return;
        }
        if (id == mViewHolder.btnLogar.getId()){
            // Both fields need at least 5 characters; for example, a 4-character password is
            // rejected without contacting the server.
            if (mViewHolder.etUsuario.getText().length() < 5 || mViewHolder.etSenha.getText().length() < 5) {
                Toast.makeText(mViewHolder.mContext, getString(R.string.verifica_usuario_e_senha), Toast.LENGTH_SHORT).show();
            } else {
                autenticar(mViewHolder.etUsuario.getText().toString(), mViewHolder.etSenha.getText().toString());
            }
        }
    }

    /**
     * Hands the URL to MainActivity as the "URL" extra and finishes, so Back from MainActivity
     * does not return to this form.
     */
    private void main(String url) {
        mViewHolder.progressBar.setVisibility(View.VISIBLE);

        Intent intent = new Intent(mViewHolder.mContext, MainActivity.class);
        intent.putExtra("URL", url);
        startActivity(intent);
        finish();
    }

    /**
     * Builds {"usuario":…, "senha":…}; returns null if JSONObject.put throws.
     */
    private static String UserToJson(User user) {
        JSONObject json = new JSONObject();

        try {
            json.put("usuario", user.getUsuario());
            json.put("senha", user.getSenha());

            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

}
