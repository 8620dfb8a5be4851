/*
 * Links this phone to the fleet panel through a restricted WebView opened with the phone's unit in
 * the query. When the page navigates to the activation-result path, a background thread checks the
 * token in the URL fragment against the server identity for that unit, saves it and schedules
 * sync. An active trip blocks the link both at start and again just before saving.
 */
package mx.norrilio.radar.offline;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import mx.dalteno.common.Api;

import org.json.JSONObject;

public final class ConnectActivity extends Activity {
    private static final String HOST = "panel.fleet.example";
    private WebView web;
    private TextView status;
    /**
     * Set when a token check starts and cleared only on failure, so repeated result navigations
     * never run two checks at once. On success the activity finishes instead.
     */
    private boolean verifying;

    /**
     * Accepts only https to exactly HOST with no explicit port and no user info. getPort gives -1
     * only when no port is written, so even an explicit :443 is rejected.
     */
    static boolean trusted(Uri u) {
        return u != null && "https".equals(u.getScheme()) && HOST.equals(u.getHost())
                && u.getPort() == -1 && u.getUserInfo() == null;
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // Refuses to link while a trip is active, and try-with-resources closes the store either
        // way.
        try (TripStore store = new TripStore(this)) {
            if (store.active() != null) {
                Toast.makeText(this, "Finaliza el viaje antes de conectar este teléfono",
                        Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        }
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        Button back = new Button(this);
        back.setText("Volver al taxímetro");
        back.setOnClickListener(v -> finish());
        root.addView(back);
        status = new TextView(this);
        status.setPadding(20, 12, 20, 12);
        status.setText("Conexión segura con DALTENO");
        root.addView(status);
        web = new WebView(this);
        root.addView(web, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setAllowFileAccess(false);
        web.getSettings().setAllowContentAccess(false);
        web.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        web.setWebViewClient(new WebViewClient() {
            // Returning true cancels the navigation. Untrusted URLs are dropped, and the result
            // URL is always consumed but handled only for the main frame. Every other trusted path
            // except the connect page is blocked as well.
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                Uri u = r.getUrl();
                if (!trusted(u)) return true;
                if ("/dalteno-activation-result".equals(u.getPath())) {
                    if (r.isForMainFrame()) accept(u);
                    return true;
                }
                return !"/dalteno-conectar.html".equals(u.getPath());
            }
            @Override public void onReceivedError(WebView v, WebResourceRequest r,
                    WebResourceError e) {
                if (r.isForMainFrame()) status.setText("No se pudo conectar. Comprueba internet y vuelve a abrir esta pantalla.");
            }
        });
        web.loadUrl("https://" + HOST + "/dalteno-conectar.html?unit=" +
                Uri.encode(new LocalAccess(this).unit()));
    }

    private void accept(Uri u) {
        String fragment = u.getFragment();
        // The fragment must be exactly "token=" followed by 43 URL-safe base64 characters.
        // substring(6) then removes the six-character prefix and leaves the 43-character token.
        if (verifying || fragment == null || !fragment.matches("token=[A-Za-z0-9_-]{43}")) return;
        verifying = true;
        String token = fragment.substring(6);
        status.setText("Verificando la unidad y guardando la conexión…");
        new Thread(() -> {
            try {
                JSONObject identity = Api.call(token, "identity", null);
                // The identity must name the unit this phone opened the page with, so a token
                // issued for another unit is refused.
                if (!new LocalAccess(this).unit().equals(identity.getString("unit"))) {
                    throw new Exception("La unidad asignada no coincide con este teléfono.");
                }
                // Checked again because a trip may have started while the page was open or the
                // request was running.
                try (TripStore store = new TripStore(this)) {
                    if (store.active() != null) throw new Exception("Finaliza el viaje antes de cambiar la conexión.");
                }
                SyncCredentials credentials = new SyncCredentials(this);
                credentials.save(token, identity);
                credentials.status("Conectado con DALTENO");
                TripSyncService.schedule(this, true);
                PassengerBridge.pulse(this);
                runOnUiThread(() -> {
                    if (isFinishing()) return;
                    CookieManager.getInstance().removeAllCookies(null);
                    Toast.makeText(this, "Unidad conectada. Ya puedes iniciar el viaje y usar el QR fijo.",
                            Toast.LENGTH_LONG).show();
                    finish();
                });
            } catch (Exception ignored) {
                runOnUiThread(() -> {
                    if (isFinishing()) return;
                    status.setText("No se pudo guardar la conexión. Comprueba la unidad y vuelve a intentarlo.");
                    verifying = false;
                });
            }
        }, "dalteno-connect").start();
    }

    @Override protected void onDestroy() {
        // web is still null when onCreate returned early because a trip was active.
        if (web != null) { web.stopLoading(); web.destroy(); }
        super.onDestroy();
    }
}
