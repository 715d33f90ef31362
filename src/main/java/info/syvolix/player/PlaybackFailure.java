/*
 * Turns playback failures into text for the user, in three cases. A decoding error while the
 * display's Dolby session source is Profile 20 gets a Profile 20 note whose wording depends on the
 * experimental preference. Otherwise an HTTP status found in the cause chain gets advice for that
 * status, and failing that the error code name is shown. unsupportedP20 separately checks a loaded
 * item's tracks for Profile 20 video that cannot be played.
 */
package info.syvolix.player;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.HttpDataSource;

/** Playback failure classification used by user-facing error messages. */
final class PlaybackFailure {
    // Returns the last Profile 20 video format when no video track of any group is supported.
    static Format unsupportedP20(Tracks tracks) {
        // Stays null unless an unsupported Profile 20 track is seen, so media with no video groups
        // or no Profile 20 tracks also yields null.
        Format format = null;
        for (Tracks.Group group : tracks.getGroups()) { if (group.getType() != C.TRACK_TYPE_VIDEO) continue;
            // One supported video track in any group ends the search with null, even after a
            // Profile 20 format was already recorded; later Profile 20 tracks overwrite earlier
            // ones.
            for (int i = 0; i < group.length; i++) { if (group.isTrackSupported(i, true)) return null;
                if (DolbySession.profile(group.getTrackFormat(i)) == 20) format = group.getTrackFormat(i); }
        } return format; }

    /**
     * Returns the response code of the first invalid-response exception in the cause chain, or 0
     * when there is none.
     */
    static int httpStatus(Throwable failure) {
        int depth = 0;
        // At most 16 links are walked, which bounds the loop even if a cause chain loops back on
        // itself.
        for (Throwable item = failure; item != null && depth < 16; depth++, item = item.getCause())
            if (item instanceof HttpDataSource.InvalidResponseCodeException) return ((HttpDataSource.InvalidResponseCodeException) item).responseCode; return 0; }

    static String message(Main app, PlaybackException error) {
        // Decoding errors occupy the 4xxx range of playback error codes.
        if (error.errorCode >= 4000 && error.errorCode < 5000
                && app.display.dolby != null && DolbySession.profile(app.display.dolby.source) == 20)
            return "Dolby Vision Profile 20\n\n" + (app.db.getBoolean("video.dolby.p20.experimental", false)
                    ? app.l("Экспериментальный запуск не удался. DV-декодер устройства не смог воспроизвести исходный Profile 20. Автоматическая замена на HDR10 невозможна для этого цветового формата.",
                    "Експериментальний запуск не вдався. DV-декодер пристрою не зміг відтворити вихідний Profile 20. Автоматична заміна на HDR10 неможлива для цього колірного формату.",
                    "Experimental playback failed. The device DV decoder could not play the original Profile 20. This color format cannot be automatically relabeled as HDR10.")
                    : app.l("Profile 20 обнаружен. Пробный запуск можно включить в «Экран и AFR → Dolby Vision P20». Это эксперимент, поддержка устройством пока не подтверждена.",
                    "Profile 20 виявлено. Пробний запуск можна увімкнути в «Екран та AFR → Dolby Vision P20». Це експеримент, підтримку пристроєм ще не підтверджено.",
                    "Profile 20 detected. Enable the trial in Display and AFR → Dolby Vision P20. This is experimental; device support is not yet confirmed."));
        // Status 0 means no HTTP cause, so the player's own error code name is the whole message.
        int status = httpStatus(error); if (status == 0) return error.getErrorCodeName();
        // Advice is picked by status: 401 or 403 access refused, 404 or 410 gone, 416 range
        // rejected, 429 too many requests, and anything else a general server error.
        String advice = status == 401 || status == 403 ? app.l("Источник отказал в доступе. Откройте видео заново в приложении-источнике: ссылка или авторизация могли истечь.",
                "Джерело відмовило в доступі. Відкрийте відео знову в застосунку-джерелі: посилання або авторизація могли спливти.",
                "The source denied access. Reopen the video in the source app: the link or authorization may have expired.")
                : status == 404 || status == 410 ? app.l("Видео по этой ссылке недоступно. Обновите ссылку в приложении-источнике.",
                "Відео за цим посиланням недоступне. Оновіть посилання в застосунку-джерелі.",
                "The video is unavailable at this link. Refresh the link in the source app.")
                : status == 416 ? app.l("Сервер отклонил запрос фрагмента видео. Попробуйте открыть файл сначала.",
                "Сервер відхилив запит фрагмента відео. Спробуйте відкрити файл із початку.",
                "The server rejected the requested video range. Try opening the file from the beginning.")
                : status == 429 ? app.l("Слишком много запросов к источнику. Подождите и повторите попытку.",
                "Забагато запитів до джерела. Зачекайте й повторіть спробу.",
                "The source is limiting requests. Wait and try again.")
                : app.l("Ошибка ответа сервера видео. Попробуйте позже или выберите другой источник.",
                "Помилка відповіді відеосервера. Спробуйте пізніше або виберіть інше джерело.",
                "The video server returned an error. Try later or choose another source.");
        // For example, a 403 yields the line 'HTTP 403', a blank line, then the access advice.
        return "HTTP " + status + "\n\n" + advice; }
}
