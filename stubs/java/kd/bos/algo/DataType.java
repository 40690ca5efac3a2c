// Stand-in for the host platform: column types of a data set.
package kd.bos.algo;

public enum DataType {
    StringType("varchar"), LongType("bigint"), IntegerType("int"), BooleanType("boolean"), DateType("timestamp"),
    BigDecimalType("decimal(23,10)"), AnyType("varchar");

    final String sqlType;

    DataType(String sqlType) {
        this.sqlType = sqlType;
    }

    static DataType of(int jdbcType) {
        switch (jdbcType) {
            case java.sql.Types.BIGINT: return LongType;
            case java.sql.Types.INTEGER: case java.sql.Types.SMALLINT: case java.sql.Types.TINYINT: return IntegerType;
            case java.sql.Types.BOOLEAN: case java.sql.Types.BIT: return BooleanType;
            case java.sql.Types.TIMESTAMP: case java.sql.Types.DATE: case java.sql.Types.TIMESTAMP_WITH_TIMEZONE: return DateType;
            case java.sql.Types.DECIMAL: case java.sql.Types.NUMERIC: case java.sql.Types.DOUBLE: return BigDecimalType;
            default: return StringType;
        }
    }
}
