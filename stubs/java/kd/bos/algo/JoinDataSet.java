// Stand-in for the host platform: a join of two data sets; finish() runs it in H2.
package kd.bos.algo;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final String type;
    private String leftKey;
    private String rightKey;
    private String[] fields;

    JoinDataSet(DataSet left, DataSet right, String type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        this.leftKey = leftField;
        this.rightKey = rightField;
        return this;
    }

    public JoinDataSet select(String[] fields) {
        this.fields = fields;
        return this;
    }

    public DataSet finish() {
        return left.join(right, type, leftKey, rightKey, fields);
    }
}
