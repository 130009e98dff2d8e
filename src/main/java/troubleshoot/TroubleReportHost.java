package troubleshoot;

/** A screen from which the user can send a trouble report. */
public interface TroubleReportHost {
}
