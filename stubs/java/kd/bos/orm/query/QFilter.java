// Stand-in for the host platform: a query condition (property, compare type, value) with nested and/or conditions.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

/**
 * Compare types: =, !=, &lt;&gt;, &gt;, &gt;=, &lt;, &lt;=, in, not in, like, not like, ftlike (as like),
 * is null, is not null. and/or add a nest to this filter and return this filter; nests are joined
 * left to right, e.g. a.and(b).or(c) means (a AND b) OR c.
 */
public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        if (property == null || cp == null) {
            throw new IllegalArgumentException("QFilter needs a property and a compare type");
        }
        this.property = property.trim();
        this.cp = cp.trim();
        this.value = value;
    }

    /** A filter matching rows whose property is null or blank. */
    public static QFilter emptyOrNotExists(String property) {
        return new QFilter(property, "=", QEmptyValue.value);
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("and", filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("or", filter));
        }
        return this;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** The nests added by and/or; with recursive, each nest is followed by its own nests. */
    public List<QFilterNest> getNests(boolean recursive) {
        List<QFilterNest> list = new ArrayList<>();
        for (QFilterNest nest : nests) {
            list.add(nest);
            if (recursive) {
                list.addAll(nest.getFilter().getNests(true));
            }
        }
        return list;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /**
     * SQL for this filter: each property goes through columns (property path to column expression)
     * and each value is added to params with a "?" in its place.
     */
    public String toSql(Function<String, String> columns, List<Object> params) {
        return render(columns, params);
    }

    /** The filter with property names as they are and values inlined. */
    @Override
    public String toString() {
        return render(Function.identity(), null);
    }

    private String render(Function<String, String> columns, List<Object> params) {
        StringBuilder sb = new StringBuilder(renderSelf(columns, params));
        String lastOp = null;
        for (QFilterNest nest : nests) {
            String part = nest.getFilter().render(columns, params);
            if (!nest.getFilter().nests.isEmpty()) {
                part = "(" + part + ")";
            }
            if (lastOp != null && !lastOp.equals(nest.getOp())) {
                sb.insert(0, '(').append(')');
            }
            sb.append(' ').append(nest.getOp().toUpperCase(Locale.ROOT)).append(' ').append(part);
            lastOp = nest.getOp();
        }
        return sb.toString();
    }

    private String renderSelf(Function<String, String> columns, List<Object> params) {
        String col = property.matches("-?\\d+(\\.\\d+)?") ? property : columns.apply(property);
        String op = cp.toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        switch (op) {
            case "is null":
            case "is not null":
                return col + " " + op;
            case "in":
            case "not in": {
                List<Object> items = items(value);
                if (items.isEmpty()) {
                    return "in".equals(op) ? "1 = 0" : "1 = 1";
                }
                StringBuilder sb = new StringBuilder(col).append(' ').append(op).append(" (");
                for (int i = 0; i < items.size(); i++) {
                    sb.append(i == 0 ? "" : ",").append(value(items.get(i), params));
                }
                return sb.append(')').toString();
            }
            case "ftlike":
            case "like":
            case "not like":
                return col + ("not like".equals(op) ? " not like " : " like ") + value(value, params);
            case "=":
            case "!=":
            case "<>":
            case ">":
            case ">=":
            case "<":
            case "<=":
                if (value instanceof QEmptyValue) {
                    return empty(col, op);
                }
                if (value == null && ("=".equals(op) || "!=".equals(op) || "<>".equals(op))) {
                    return col + ("=".equals(op) ? " is null" : " is not null");
                }
                return col + " " + op + " " + value(value, params);
            default:
                throw new IllegalArgumentException("unsupported compare type: " + cp);
        }
    }

    private static String empty(String col, String op) {
        String blank = "trim(cast(" + col + " as varchar)) ";
        if ("=".equals(op)) {
            return "(" + col + " is null or " + blank + "= '')";
        }
        if ("!=".equals(op) || "<>".equals(op)) {
            return "(" + col + " is not null and " + blank + "<> '')";
        }
        throw new IllegalArgumentException("compare type " + op + " does not take an empty value");
    }

    private static List<Object> items(Object v) {
        List<Object> list = new ArrayList<>();
        if (v instanceof Collection) {
            list.addAll((Collection<?>) v);
        } else if (v != null && v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) {
                list.add(Array.get(v, i));
            }
        } else if (v != null) {
            list.add(v);
        }
        return list;
    }

    private static String value(Object v, List<Object> params) {
        if (params != null) {
            params.add(toParam(v));
            return "?";
        }
        return literal(v);
    }

    /** A value as a JDBC parameter: booleans as "1"/"0", references as their id. */
    public static Object toParam(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v == null || v instanceof Number || v instanceof String || v instanceof Date
                || v instanceof java.time.temporal.Temporal) {
            return v;
        }
        return v.toString();
    }

    private static String literal(Object v) {
        v = toParam(v);
        if (v == null) {
            return "null";
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Number) {
            return v.toString();
        }
        if (v instanceof Date) {
            return "'" + new SimpleDateFormat(DATE_FORMAT).format((Date) v) + "'";
        }
        if (v instanceof LocalDateTime) {
            return "'" + ((LocalDateTime) v).format(DateTimeFormatter.ofPattern(DATE_FORMAT)) + "'";
        }
        if (v instanceof LocalDate) {
            return "'" + v + " 00:00:00'";
        }
        return "'" + v.toString().replace("'", "''") + "'";
    }

    /** One nested filter and how it joins the filters before it ("and" or "or"). */
    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;

        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }

        @Override
        public String toString() {
            return op + " " + filter;
        }
    }
}
