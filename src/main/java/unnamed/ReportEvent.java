package unnamed;

/**
 * One statistics event, for EventReporter.
 */
public final class ReportEvent {
    public final RequestStat requestStat;

    public ReportEvent(RequestStat requestStat) {
        this.requestStat = requestStat;
    }
}
