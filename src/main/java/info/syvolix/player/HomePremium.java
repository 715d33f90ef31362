/*
 * Checks whether an installed companion package grants the HDMV capability, and shows the outcome
 * in a dialog. check cancels any earlier request and posts a 4 s timeout on the main thread. It
 * then runs read on a single worker thread, up to three times. Either the timeout or the worker's
 * result is passed to the consumer, whichever comes first and still matches the current generation
 * and activity page. read checks the package's signer, version and content provider before it
 * calls the provider and hands the reply to HomePremiumPolicy.granted.
 */
package info.syvolix.player;

import android.content.ContentProviderClient;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

final class HomePremium {
    private static final long STARTUP_TIMEOUT_MS = 4_000L;

    /**
     * Outcomes of read; check retries only FREE and UNAVAILABLE, and all the others end the retry
     * loop at once.
     */
    enum Status {
        ACTIVE,
        MISSING,
        UPDATE,
        UNTRUSTED,
        FREE,
        UNAVAILABLE
    }

    private final Main activity;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Worker task of the latest check, kept so it can be interrupted.
     */
    private Future<?> pending;
    /**
     * Bumped on every cancel and on every delivered result, so callbacks that captured an older
     * value fail valid and are dropped.
     */
    private int generation;
    private boolean destroyed;

    HomePremium(Main activity) {
        this.activity = activity;
    }

    /**
     * Runs success only on ACTIVE; otherwise the dialog's Retry re-enters requireHdmv with the
     * same success, so a later ACTIVE still runs it.
     */
    void requireHdmv(Runnable success) {
        check(status -> {
            if (status == Status.ACTIVE) {
                success.run();
            } else {
                show(status, () -> requireHdmv(success));
            }
        });
    }

    void showStatus() {
        check(status -> show(status, this::showStatus));
    }

    /**
     * The increment invalidates a queued timeout or result even when the task has already
     * finished; cancel(true) interrupts the worker, including its sleep.
     */
    void cancelPending() {
        generation++;
        if (pending != null) pending.cancel(true);
        pending = null;
    }

    /**
     * Once destroyed is set, check returns before submit, so the shut-down executor is never used
     * again; removing all callbacks drops both the pending timeout and any posted result.
     */
    void destroy() {
        destroyed = true;
        cancelPending();
        ui.removeCallbacksAndMessages(null);
        worker.shutdownNow();
    }

    private void check(Consumer<Status> consumer) {
        cancelPending();
        if (destroyed) return;
        int expectedGeneration = generation;
        // Captured so that a result arriving after the user moves to another page is discarded.
        int expectedPage = activity.page;
        activity.say(activity.l(
                "Проверяем Premium в Home…",
                "Перевіряємо Premium у Home…",
                "Checking Premium in Home…"));
        // Reports UNAVAILABLE if the worker has not answered in time, and cancels it so its later
        // post fails valid.
        Runnable timeout = () -> {
            if (!valid(expectedGeneration, expectedPage)) return;
            cancelPending();
            consumer.accept(Status.UNAVAILABLE);
        };
        ui.postDelayed(timeout, STARTUP_TIMEOUT_MS);
        pending = worker.submit(() -> {
            Status result = Status.UNAVAILABLE;
            // Sleeps 400 ms, then 800 ms, between the three reads, so the sleeps alone take 1200
            // ms; if the reads are slow enough to pass 4000 ms, the timeout wins.
            for (int attempt = 0; attempt < 3 && !Thread.currentThread().isInterrupted(); ++attempt) {
                result = read();
                if (result != Status.FREE && result != Status.UNAVAILABLE) break;
                if (attempt < 2) {
                    try {
                        Thread.sleep(400L * (attempt + 1L));
                    } catch (InterruptedException ignored) {
                        Thread.currentThread().interrupt();
                        // Posts nothing, because whoever interrupted the task has already bumped
                        // generation.
                        return;
                    }
                }
            }
            Status finalResult = result;
            // The timeout is removed before the validity test, so it cannot fire after this result
            // even when the result is stale.
            ui.post(() -> {
                ui.removeCallbacks(timeout);
                if (!valid(expectedGeneration, expectedPage)) return;
                pending = null;
                generation++;
                consumer.accept(finalResult);
            });
        });
    }

    /**
     * Also false once the activity is finishing or destroyed, so a consumer never opens a dialog
     * on a dead activity.
     */
    private boolean valid(int expectedGeneration, int expectedPage) {
        return !destroyed && !activity.isFinishing() && !activity.isDestroyed()
                && expectedGeneration == generation && expectedPage == activity.page;
    }

    /**
     * Order matters: MISSING, then signer trust, then version, then provider identity, then the
     * provider call; any exception on the way yields UNAVAILABLE.
     */
    Status read() {
        try {
            PackageManager manager = activity.getPackageManager();
            android.content.pm.PackageInfo packageInfo;
            try {
                // From API 28 the signing-certificate flag is used, and the signers are then read
                // from signingInfo below.
                packageInfo = manager.getPackageInfo(
                        HomePremiumPolicy.PACKAGE,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                                ? PackageManager.GET_SIGNING_CERTIFICATES
                                : PackageManager.GET_SIGNATURES);
            } catch (PackageManager.NameNotFoundException ignored) {
                return Status.MISSING;
            }
            long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? packageInfo.getLongVersionCode()
                    : packageInfo.versionCode;
            // A null signingInfo leaves signatures null, so certs stays empty and trustedHome
            // fails with UNTRUSTED.
            Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? (packageInfo.signingInfo == null
                    ? null
                    : packageInfo.signingInfo.getApkContentsSigners())
                    : packageInfo.signatures;
            // Each signer's bytes are hashed with SHA-256 into 64 lowercase hex characters;
            // trustedHome compares them ignoring case and accepts only one signer.
            java.util.ArrayList<String> certs = new java.util.ArrayList<>();
            if (signatures != null) {
                for (Signature signature : signatures) {
                    byte[] digest = MessageDigest.getInstance("SHA-256")
                            .digest(signature.toByteArray());
                    StringBuilder value = new StringBuilder();
                    for (byte b : digest) value.append(String.format(
                            Locale.ROOT, "%02x", b & 0xff));
                    certs.add(value.toString());
                }
            }
            // An outdated but genuine Home is reported as UPDATE, not UNTRUSTED
            if (!HomePremiumPolicy.trustedHome(packageInfo.packageName, Math.max(451L, versionCode), certs)) {
                return Status.UNTRUSTED;
            }
            if (versionCode < 451L) return Status.UPDATE;
            // The authority must resolve to an enabled, exported provider in the same package and
            // uid as the verified package; a provider owned by any other app gives UNTRUSTED.
            ProviderInfo provider = manager.resolveContentProvider(
                    HomePremiumPolicy.AUTHORITY, 0);
            if (provider == null) return Status.UNAVAILABLE;
            if (!HomePremiumPolicy.PACKAGE.equals(provider.packageName)
                    || !provider.enabled || !provider.exported
                    || provider.applicationInfo == null
                    || !provider.applicationInfo.enabled
                    || provider.applicationInfo.uid != packageInfo.applicationInfo.uid) {
                return Status.UNTRUSTED;
            }
            // An unstable client turns a provider-process crash into an exception, which ends as
            // UNAVAILABLE; try-with-resources closes the client.
            try (ContentProviderClient client = activity.getContentResolver()
                    .acquireUnstableContentProviderClient(HomePremiumPolicy.AUTHORITY)) {
                if (client == null) return Status.UNAVAILABLE;
                // The values are read untyped, and granted checks every type itself.
                Bundle result = client.call(HomePremiumPolicy.METHOD, null, null);
                if (result == null) return Status.UNAVAILABLE;
                return HomePremiumPolicy.granted(
                        result.get("protocol"),
                        result.get("confirmedPurchase"),
                        result.get("capabilities"))
                        ? Status.ACTIVE : Status.FREE;
            }
        } catch (Exception ignored) {
            return Status.UNAVAILABLE;
        }
    }

    /**
     * Retry re-runs whichever flow opened the dialog, and Cancel only dismisses it.
     */
    private void show(Status status, Runnable retry) {
        String state = switch (status) {
            case ACTIVE -> activity.l(
                    "Premium активен: покупка Home подтверждена.",
                    "Premium активний: покупку Home підтверджено.",
                    "Premium active: Home purchase confirmed.");
            case MISSING -> activity.l(
                    "Установите ACME Home 4.0.51 или новее.",
                    "Встановіть ACME Home 4.0.51 або новішу версію.",
                    "Install ACME Home 4.0.51 or newer.");
            case UPDATE -> activity.l(
                    "Обновите ACME Home до 4.0.51 или новее.",
                    "Оновіть ACME Home до 4.0.51 або новішої версії.",
                    "Update ACME Home to 4.0.51 or newer.");
            case UNTRUSTED -> activity.l(
                    "Не удалось подтвердить подлинность Home.",
                    "Не вдалося підтвердити справжність Home.",
                    "Home authenticity could not be verified.");
            case FREE -> activity.l(
                    "Для HDMV нужна подтверждённая покупка ACME Home. Временный доступ её не заменяет.",
                    "Для HDMV потрібна підтверджена покупка ACME Home. Тимчасовий доступ її не замінює.",
                    "HDMV requires a confirmed ACME Home purchase. Temporary access does not qualify.");
            case UNAVAILABLE -> activity.l(
                    "Home пока не ответил. Откройте Home и повторите проверку.",
                    "Home поки не відповів. Відкрийте Home та повторіть перевірку.",
                    "Home has not responded. Open Home and retry.");
        };
        String message = state + "\n\n" + activity.l(
                "Оригинальные Blu-ray HDMV-меню включены в Premium с Home без отдельной оплаты. Обычное воспроизведение, кодеки и плейлисты ISO/BDMV остаются бесплатными. BD-J не поддерживается.",
                "Оригінальні Blu-ray HDMV-меню входять до Premium з Home без окремої оплати. Звичайне відтворення, кодеки та списки ISO/BDMV залишаються безкоштовними. BD-J не підтримується.",
                "Original Blu-ray HDMV menus are included in Premium with Home at no extra charge. Regular playback, codecs and ISO/BDMV playlists remain free. BD-J is not supported.");
        PlaybackDialogs.builder(activity)
                .setTitle("Player Premium · Home")
                .setMessage(message)
                .setPositiveButton(activity.l("Повторить", "Повторити", "Retry"),
                        (dialog, which) -> retry.run())
                .setNeutralButton(activity.l("Открыть Home", "Відкрити Home", "Open Home"),
                        (dialog, which) -> openHome())
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Tries the leanback launch intent first, then the regular launcher intent, then a web page;
     * if no activity can open the page, its address is shown as a message instead.
     */
    private void openHome() {
        try {
            Intent intent = activity.getPackageManager()
                    .getLeanbackLaunchIntentForPackage(HomePremiumPolicy.PACKAGE);
            if (intent == null) {
                intent = activity.getPackageManager().getLaunchIntentForPackage(HomePremiumPolicy.PACKAGE);
            }
            if (intent != null) {
                activity.startActivity(intent);
                return;
            }
        } catch (Exception ignored) {
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    android.net.Uri.parse("https://vendor.example/home/")));
        } catch (Exception ignored) {
            activity.say("https://vendor.example/home/");
        }
    }
}
