/*
 * One label and value pair, both already text, for showing a statistic.
 */
package app.core.data.forum;

public class StatisticItem {
    public String label;
    public String value;
}
