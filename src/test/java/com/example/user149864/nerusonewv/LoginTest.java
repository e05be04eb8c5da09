/*
 * Drives the Login activity under Robolectric against a MockWebServer that all plain HTTP traffic
 * reaches as a proxy, so the app's absolute sales.example URLs work unchanged. Each test queues
 * replies, fills and submits the form with signIn, then polls with waitFor while draining the main
 * looper, because the reply is handled after the click returns. Checks cover the started
 * MainActivity intent, toasts, the progress bar and the NERUSONEWV preferences shared with Login.
 */
package com.example.user149864.nerusonewv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import br.com.nerusconsultoria.nerusonewv.R;

import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Both the url the mock server returns and the value expected in the intent extra and in
     * URL_HASH.
     */
    private static final String PORTAL = "http://sales.example/sales_admin/portal/abc123";

    /**
     * JUnit 4 builds a new LoginTest for each test, so queued replies and request counts never
     * carry over.
     */
    private final MockWebServer server = new MockWebServer();
    private SharedPreferences preferences;

    @Before
    public void setUp() throws Exception {
        server.start();
        // Because requests go through a proxy, their request line keeps the absolute URL, which is
        // how the POST assertion sees the real host and path.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        preferences = RuntimeEnvironment.getApplication().getSharedPreferences("NERUSONEWV", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() throws Exception {
        // These properties are JVM-wide, so leaving them set would send later HTTP calls in the
        // run to a closed port.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.shutdown();
    }

    private Login start() {
        // setup() runs create through resume, so a remembered start has already acted when this
        // returns.
        return Robolectric.buildActivity(Login.class).setup().get();
    }

    /**
     * Every call builds a new Login; validation and the start of the request happen inside the
     * click.
     */
    private Login signIn(String usuario, String senha, boolean lembrar) {
        Login login = start();
        ((EditText) login.findViewById(R.id.etUsuario)).setText(usuario);
        ((EditText) login.findViewById(R.id.etSenha)).setText(senha);
        ((CheckBox) login.findViewById(R.id.cbLembrarSenha)).setChecked(lembrar);
        login.findViewById(R.id.btnLogar).performClick();
        return login;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about 10 seconds; each idle runs the work posted back to the
        // main looper.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Rechecked so that a timeout fails here rather than in a later assertion.
        assertTrue(done.getAsBoolean());
    }

    private static void assertOpensPortal(Login login) {
        // Consumes the intent Login started; the portal url must arrive as the URL extra, and
        // Login must be finishing.
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(PORTAL, intent.getStringExtra("URL"));
        assertTrue(login.isFinishing());
    }

    /**
     * Message is spliced in unescaped, so it must hold no quotes. E.g. answer(200, true, "OK")
     * sends [{"response":true,"message":"OK","url":PORTAL}].
     */
    private void answer(int status, boolean response, String message) {
        server.enqueue(new MockResponse().setResponseCode(status).setBody("[{\"response\":" + response
                + ",\"message\":\"" + message + "\",\"url\":\"" + PORTAL + "\"}]"));
    }

    @Test
    public void signInOpensThePortalAndRemembersIt() throws Exception {
        answer(200, true, "OK");
        Login login = signIn("carlos", "vendas123", true);
        assertEquals(View.VISIBLE, login.findViewById(R.id.progressBar).getVisibility());

        // Blocks until the request arrives, so the checks on it don't race the send.
        RecordedRequest request = server.takeRequest();
        assertEquals("POST http://sales.example/sales_admin/login/auth HTTP/1.1", request.getRequestLine());
        assertEquals("{\"usuario\":\"carlos\",\"senha\":\"vendas123\"}", request.getBody().readUtf8());
        waitFor(login::isFinishing);
        assertOpensPortal(login);
        assertTrue(preferences.getBoolean("LEMBRAR_SENHA", false));
        assertEquals(PORTAL, preferences.getString("URL_HASH", null));
    }

    @Test
    public void rememberedStartSignsInByItself() {
        // Seeding both keys before creation makes Login open the portal without a request.
        preferences.edit().putBoolean("LEMBRAR_SENHA", true).putString("URL_HASH", PORTAL).apply();
        assertOpensPortal(start());
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void uncheckedRememberSavesNothingForTheNextStart() throws Exception {
        answer(200, true, "OK");
        // Login still finishes with the box unchecked, but nothing is saved, so a new start stays
        // on the form.
        waitFor(signIn("carlos", "vendas123", false)::isFinishing);
        assertFalse(preferences.getBoolean("LEMBRAR_SENHA", true));
        assertNull(preferences.getString("URL_HASH", null));
        assertFalse(start().isFinishing());
    }

    @Test
    public void userOrPasswordUnderFiveCharactersIsRefused() {
        // "abcd" has four characters, one short of the five required, for user and for password
        // alike; no request goes out.
        String message = RuntimeEnvironment.getApplication().getString(R.string.verifica_usuario_e_senha);
        signIn("abcd", "vendas123", false);
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        // Without a reset the second check could pass on the first toast.
        ShadowToast.reset();
        signIn("carlos", "abcd", false);
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void noConnectionIsRefusedOnClickAndOnRememberedStart() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE})
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, true, NetworkInfo.State.DISCONNECTED));
        String message = "Por favor, verifique sua conexão com a internet";

        signIn("carlos", "vendas123", false);
        assertEquals(message, ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // With wifi still disconnected, dropping the mobile entry checks the refusal where only
        // one network type exists.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null); // wifi-only device
        signIn("carlos", "vendas123", false);
        assertEquals(message, ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // A remembered start checks connectivity first as well: it toasts and neither opens the
        // portal nor calls the server.
        preferences.edit().putBoolean("LEMBRAR_SENHA", true).putString("URL_HASH", PORTAL).apply();
        Login login = start();
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void refusalAndErrorAnswersShowTheServerMessage() throws Exception {
        answer(200, false, "Usuário ou senha inválidos");
        Login login = signIn("carlos", "errada", true);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Usuário ou senha inválidos", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertEquals(View.GONE, login.findViewById(R.id.progressBar).getVisibility());

        ShadowToast.reset();
        // A 500 with a readable body still shows its message, so the body is read on an error
        // status too.
        answer(500, false, "Erro no servidor");
        login.findViewById(R.id.btnLogar).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Erro no servidor", ShadowToast.getTextOfLatestToast());

        // An HTML or empty body can't be read, so the toast falls back to the status, here "Erro
        // no servidor: 502".
        for (String body : new String[]{"<html>Bad Gateway</html>", ""}) {
            ShadowToast.reset();
            server.enqueue(new MockResponse().setResponseCode(502).setBody(body));
            login.findViewById(R.id.btnLogar).performClick();
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("Erro no servidor: 502", ShadowToast.getTextOfLatestToast());
        }
        assertFalse(login.isFinishing());
    }

    @Test
    public void failedConnectionEnablesTheControlsAgain() throws Exception {
        // The socket drops before any response, so the request fails with an I/O error instead of
        // an HTTP status.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        Login login = signIn("carlos", "vendas123", false);
        View btnLogar = login.findViewById(R.id.btnLogar);
        assertFalse(btnLogar.isEnabled());
        waitFor(btnLogar::isEnabled);
        assertEquals(View.GONE, login.findViewById(R.id.progressBar).getVisibility());
        assertFalse(login.isFinishing());
    }
}
