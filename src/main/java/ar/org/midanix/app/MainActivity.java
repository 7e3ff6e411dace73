package ar.org.midanix.app;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.splashscreen.SplashScreen;

import com.getcapacitor.BridgeActivity;

/**
 * Splash nativo de transición: muestra un overlay propio (fondo blanco + logo centrado)
 * encima de la WebView y lo quita cuando el JS avisa vía {@link AppReadyPlugin} que la app
 * está lista, respetando un mínimo de {@link #SPLASH_MIN_DURATION_MS} y un máximo de
 * {@link #SPLASH_MAX_DURATION_MS}. La animación del logo (grow → settle) arranca cuando
 * sale el splash del sistema.
 */
public class MainActivity extends BridgeActivity {

    private static final long SPLASH_MIN_DURATION_MS = 2000;

    /**
     * Salida forzada aunque nunca llegue {@link AppReadyPlugin#notifyReady}.
     */
    private static final long SPLASH_MAX_DURATION_MS = 10000;

    /**
     * Tamaño inicial del logo del splash (dp). La escala inicial es este valor sobre
     * {@link #LOGO_PEAK_SIZE_DP}.
     */
    private static final int LOGO_ICON_MATCH_DP = 97;

    /**
     * Tamaño final del logo después del settle (dp). La escala final es este valor sobre
     * {@link #LOGO_PEAK_SIZE_DP}.
     */
    private static final int LOGO_FINAL_SIZE_DP = 140;

    /**
     * Tamaño peak del logo (dp): es el tamaño real de la vista del logo; los demás
     * tamaños se logran con escala.
     */
    private static final int LOGO_PEAK_SIZE_DP = 170;

    /**
     * Duración de la fase de crecimiento, desde el tamaño inicial hasta el peak.
     */
    private static final long LOGO_GROW_DURATION_MS = 800;

    /**
     * Duración de la fase que achica el logo del peak al tamaño final
     * ({@link #LOGO_FINAL_SIZE_DP}).
     */
    private static final long LOGO_SETTLE_DURATION_MS = 500;

    /**
     * Fade del overlay propio al quitarse ({@link #removeSplashOverlay}).
     */
    private static final long OVERLAY_FADE_OUT_MS = 350;

    /**
     * Fade de salida del splash del SO durante la transición.
     */
    private static final long OS_SPLASH_FADE_OUT_MS = 200;

    /** Escala mínima para `Resources.getConfiguration().fontScale` al calcular el textZoom de la WebView. */
    private static final float TEXT_ZOOM_MIN_FACTOR = 0.90f;
    /** Escala máxima para `Resources.getConfiguration().fontScale` al calcular el textZoom de la WebView. */
    private static final float TEXT_ZOOM_MAX_FACTOR = 1.10f;

    /** Overlay propio del splash; queda en null una vez que
     * {@link #removeSplashOverlay()} lo quitó. */
    private FrameLayout splashOverlay;

    /** Cronometra desde el inicio del splash para evaluar el mínimo de
     * {@link #SPLASH_MIN_DURATION_MS} y el máximo de {@link #SPLASH_MAX_DURATION_MS}. */
    private long splashStartTs;

    /**
     * Bound to the main looper so the poll and the view changes it triggers run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable pollReady = new Runnable() {
        @Override
        public void run() {
            long elapsed = System.currentTimeMillis() - splashStartTs;
            // Ready alone is not enough: a signal at 500 ms still waits for the first tick at or
            // after 2000 ms.
            boolean listo = appReady && elapsed >= SPLASH_MIN_DURATION_MS;
            // Forces the exit at 10000 ms even if the flag never turns true.
            boolean vencido = elapsed >= SPLASH_MAX_DURATION_MS;
            if (listo || vencido) {
                removeSplashOverlay();
            } else {
                // Re-arms every 50 ms, so removal happens up to about one tick after a threshold
                // is crossed.
                handler.postDelayed(this, 50);
            }
        }
    };

    /**
     * Static and volatile because the plugin call writes it and the main looper reads it.
     * {@link #showSplashOverlay} clears it, so a signal from an earlier launch in the same
     * process does not count for a new splash.
     */
    private static volatile boolean appReady = false;

    /**
     * Llamado desde {@link AppReadyPlugin} cuando el JS avisa que ya hay pantalla real.
     * La actividad lee este flag en cada tick del polling.
     */
    public static void notifyAppReady() {
        appReady = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Instalar el splash del SO con un listener que lo desvanece y arranca la
        // animación del logo del overlay propio (showSplashOverlay).
        SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
        // Fires when the system splash exits. The logo sequence is started here, not in
        // showSplashOverlay, so it begins as the system splash fades.
        splashScreen.setOnExitAnimationListener((splashScreenViewProvider) -> {
            View splashView = splashScreenViewProvider.getView();
            splashView.animate()
                .alpha(0f)
                .setDuration(OS_SPLASH_FADE_OUT_MS)
                .withEndAction(splashScreenViewProvider::remove)
                .start();
            // The listener is installed before showSplashOverlay creates the set, so it may still
            // be null here. In that case the logo stays at its start scale.
            if (growAndSettle != null) {
                growAndSettle.start();
            }
        });

        // Registrar el plugin Capacitor que recibe el aviso "aplicación lista" desde el
        // JS. Se registra ANTES de `super.onCreate()` para que el `Bridge`
        // de Capacitor lo cargue durante la inicialización.
        registerPlugin(AppReadyPlugin.class);
        // Must precede aplicarTextZoomAcotado and showSplashOverlay. Without a bridge the text
        // zoom step returns early, and the overlay needs the content view.
        super.onCreate(savedInstanceState);
        // Acota la escala de texto del SO (Accesibilidad) a un rango entre 0.9× y 1.1×
        // para que no desborde el contenido de la WebView.
        aplicarTextZoomAcotado();
        showSplashOverlay();
    }

    /**
     * Acota el `textZoom` de la WebView de Capacitor al rango
     * 0.9×..1.1× según el `fontScale` del SO. `WebSettings.setTextZoom` recibe un
     * PORCENTAJE (por ejemplo 110 para el 110%), por eso el factor se multiplica por 100 y se
     * redondea a un entero. No hace nada si todavía no hay bridge o WebView.
     */
    private void aplicarTextZoomAcotado() {
        if (getBridge() == null || getBridge().getWebView() == null) return;
        float escala = getResources().getConfiguration().fontScale;
        // Clamps to 0.90..1.10. A fontScale of 1.3 gives 1.10, 0.85 gives 0.90, and 1.0 is
        // unchanged.
        float escalaAcotada = Math.max(TEXT_ZOOM_MIN_FACTOR, Math.min(TEXT_ZOOM_MAX_FACTOR, escala));
        // Rounding absorbs float error, so 1.10f × 100f becomes 110.
        int textZoomPorcentaje = Math.round(escalaAcotada * 100f);
        getBridge().getWebView().getSettings().setTextZoom(textZoomPorcentaje);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Si el usuario cambia la escala de texto en caliente, se reaplica al instante.
        aplicarTextZoomAcotado();
    }

    /**
     * Pone el splash gráfico propio encima de todo (sobre el `View` de
     * Capacitor/`WebView` de la app, dentro de `android.R.id.content`) hasta que el JS
     * avisa que hay pantalla real ({@link #notifyAppReady}) y pasó el mínimo de
     * {@link #SPLASH_MIN_DURATION_MS}, o se cumple el máximo de
     * {@link #SPLASH_MAX_DURATION_MS}. Entonces se quita ({@link #removeSplashOverlay}).
     */
    private void showSplashOverlay() {
        splashStartTs = System.currentTimeMillis();
        appReady = false;
        // For example, at density 2.0 the 170 dp view is 340 px.
        float density = getResources().getDisplayMetrics().density;

        // La vista del logo mide el peak; los demás tamaños se logran con escala.
        int peakSize = Math.round(LOGO_PEAK_SIZE_DP * density);

        // Escalas relativas al peak: inicial durante la fase grow, final después del settle.
        float startFactor = (float) LOGO_ICON_MATCH_DP / LOGO_PEAK_SIZE_DP;
        // The float cast avoids integer division to 0. The start factor is 97/170 ≈ 0.571 and the
        // final factor is 140/170 ≈ 0.824, so the logo shows at about 97, then 170, then 140 dp.
        float endFactor = (float) LOGO_FINAL_SIZE_DP / LOGO_PEAK_SIZE_DP;

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.apl_logo);
        // Alpha explícito a 1 para no depender del default.
        logo.setAlpha(1f);
        // Escala inicial: más chico que el peak; el crecimiento hasta el peak se anima
        // en la fase grow.
        logo.setScaleX(startFactor);
        logo.setScaleY(startFactor);
        // The view always has the peak size. Scaling around its default centre pivot keeps the
        // logo centred at every step.
        FrameLayout.LayoutParams logoParams = new FrameLayout.LayoutParams(peakSize, peakSize);
        logoParams.gravity = Gravity.CENTER;

        splashOverlay = new FrameLayout(this);
        // Fondo blanco en cualquier modo del SO.
        splashOverlay.setBackgroundColor(Color.WHITE);
        splashOverlay.addView(logo, logoParams);

        // Because the overlay is added last to android.R.id.content, it draws above the WebView.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        ((ViewGroup) findViewById(android.R.id.content)).addView(splashOverlay, lp);

        // Fases:
        //   a) grow: tamaño inicial → PEAK (DecelerateInterpolator)
        //   b) settle: PEAK → FINAL (DecelerateInterpolator)
        //   La secuencia a) → b) la arranca el listener de salida del splash del SO.
        //   c) fade del overlay: se ejecuta en `removeSplashOverlay` con OVERLAY_FADE_OUT_MS.
        ObjectAnimator growX = ObjectAnimator.ofFloat(logo, "scaleX", startFactor, 1f);
        ObjectAnimator growY = ObjectAnimator.ofFloat(logo, "scaleY", startFactor, 1f);
        AnimatorSet grow = new AnimatorSet();
        grow.playTogether(growX, growY);
        grow.setDuration(LOGO_GROW_DURATION_MS);
        grow.setInterpolator(new DecelerateInterpolator());

        ObjectAnimator settleX = ObjectAnimator.ofFloat(logo, "scaleX", 1f, endFactor);
        ObjectAnimator settleY = ObjectAnimator.ofFloat(logo, "scaleY", 1f, endFactor);
        AnimatorSet settle = new AnimatorSet();
        settle.playTogether(settleX, settleY);
        settle.setDuration(LOGO_SETTLE_DURATION_MS);
        settle.setInterpolator(new DecelerateInterpolator());

        // Settle starts at 1f, exactly where grow ends. The whole sequence takes 800 + 500 = 1300
        // ms.
        growAndSettle = new AnimatorSet();
        growAndSettle.playSequentially(grow, settle);

        // Polling does not depend on the system splash listener, so the minimum and maximum count
        // from splashStartTs even if the animation never starts.
        handler.postDelayed(pollReady, 50);
    }

    /**
     * Secuencia grow → settle del logo. Se crea en {@link #showSplashOverlay} y la arranca
     * el listener de salida del splash del SO.
     */
    private AnimatorSet growAndSettle;

    /**
     * Quita el overlay con un fade de {@link #OVERLAY_FADE_OUT_MS} y lo saca del árbol de
     * vistas al terminar. No hace nada si ya se quitó.
     */
    private void removeSplashOverlay() {
        // Clearing the field before the fade makes later calls return here, so no second fade can
        // start.
        if (splashOverlay == null) return;
        FrameLayout overlay = splashOverlay;
        splashOverlay = null;

        overlay.animate()
            .alpha(0f)
            .setDuration(OVERLAY_FADE_OUT_MS)
            .withEndAction(() -> {
                // Guards against a view that is already detached.
                if (overlay.getParent() != null) {
                    ((ViewGroup) overlay.getParent()).removeView(overlay);
                }
            })
            .start();
    }

    /**
     * Cancela el polling pendiente antes de destruir la actividad.
     */
    @Override
    public void onDestroy() {
        // Stops a pending poll from running after destruction. A fade already in progress is not
        // cancelled.
        handler.removeCallbacks(pollReady);
        super.onDestroy();
    }
}
