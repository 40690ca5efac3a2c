// Stand-in for the host platform: the filter values of a report query, and its grid header filters.
package kd.bos.entity.report;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class FilterInfo {
    private final Map<String, Object> items = new LinkedHashMap<>();
    private final List<QFilter> headFilters = new ArrayList<>();

    public void addFilterItem(String key, Object value) {
        items.put(key, value);
    }

    public Map<String, Object> getFilterItems() {
        return items;
    }

    public Object getValue(String key) {
        return items.get(key);
    }

    /** A date item; text is read as yyyy-MM-dd[ HH:mm:ss]; blank text is no date. */
    public Date getDate(String key) {
        Object v = items.get(key);
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        String s = v.toString().trim();
        try {
            return s.isEmpty() ? null : new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s);
        }
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        Object v = items.get(key);
        return v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : null;
    }

    public List<QFilter> getHeadFilters() {
        return headFilters;
    }
}
