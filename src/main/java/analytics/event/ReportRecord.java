/*
 * Plain data holder for one report: a key, a count and a state code.
 */
package analytics.event;

public final class ReportRecord {
    public String key;
    public int count;
    public int state;
}
