// Stand-in for the host platform: a column of a report grid.
package kd.bos.entity.report;

public class AbstractReportColumn {
    private final String fieldKey;

    public AbstractReportColumn(String fieldKey) {
        this.fieldKey = fieldKey;
    }
}
