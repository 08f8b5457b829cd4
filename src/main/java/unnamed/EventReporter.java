package unnamed;

import android.util.Log;

/**
 * Reports each statistics event as one line of the log.
 */
public final class EventReporter {
    private static final EventReporter INSTANCE = new EventReporter();

    public static EventReporter getInstance() {
        return INSTANCE;
    }

    public void report(ReportEvent event) {
        Log.i("EventReporter", event.requestStat.toString());
    }
}
