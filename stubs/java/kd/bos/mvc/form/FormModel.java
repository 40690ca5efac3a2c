// Stand-in for the host platform: the data model of an open form; it reports every value set.
package kd.bos.mvc.form;

import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;

public class FormModel extends kd.bos.entity.datamodel.AbstractFormDataModel implements IDataModel {
    private final DynamicObject data = new DynamicObject();
    /** field key → entry key, for fields that live in an entry. */
    private final Map<String, String> entryOfField;
    private final Consumer<String> emit;

    public FormModel(Map<String, String> entryOfField, Consumer<String> emit) {
        this.entryOfField = entryOfField;
        this.emit = emit;
    }

    public Object getValue(String key) {
        String entry = entryOfField.get(key);
        return entry == null ? data.get(key) : getValue(key, 0);
    }

    public Object getValue(String key, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryOfField.getOrDefault(key, ""));
        return row >= 0 && row < rows.size() ? rows.get(row).get(key) : null;
    }

    public void setValue(String key, Object value) {
        if (entryOfField.containsKey(key)) {
            setValue(key, value, 0);
            return;
        }
        data.set(key, convert(key, value));
        emit.accept("value " + key + " = " + value);
    }

    public void setValue(String key, Object value, int row) {
        String entry = entryOfField.get(key);
        if (entry == null) {
            setValue(key, value);
            return;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        while (rows.size() <= row) {
            withDefaults(entry, rows.addNew());
        }
        rows.get(row).set(key, convert(key, value));
        emit.accept("value " + entry + "[" + row + "]." + key + " = " + value);
    }

    public DynamicObject getDataEntity() {
        return data;
    }

    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    public int createNewEntryRow(String entryKey) {
        withDefaults(entryKey, getEntryEntity(entryKey).addNew());
        return getEntryRowCount(entryKey) - 1;
    }

    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        emit.accept("entry " + entryKey + " cleared");
    }

    public void deleteEntryRows(String entryKey, int[] rows) {
        DynamicObjectCollection list = getEntryEntity(entryKey);
        java.util.Arrays.stream(rows).boxed().sorted(java.util.Comparator.reverseOrder())
                .forEach(r -> list.remove((int) r));
    }

    /**
     * Empty in this stub; on the platform, property-change events are held back between beginInit
     * and endInit, but this model raises no such events.
     */
    public void beginInit() {
    }

    public void endInit() {
    }

    /**
     * Ignored in this stub; on the platform this flag marks whether the page has unsaved changes,
     * which decides whether closing asks to save.
     */
    public void setDataChanged(boolean changed) {
    }

    /** field key → type, from the form metadata (FormMeta.types). */
    private Map<String, String> types = new java.util.HashMap<>();

    public FormModel withTypes(Map<String, String> types) {
        this.types = types;
        return this;
    }

    /** A value as its field keeps it: whole numbers as Integer (none as 0), ids of a reference as the referenced object. */
    private Object convert(String key, Object value) {
        String type = types.get(key);
        if ("int".equals(type) && (value == null || value instanceof Number)) {
            return value == null ? 0 : ((Number) value).intValue();
        }
        if (type == null || value == null) {
            return value;
        }
        if (type.startsWith("ref:") && !(value instanceof DynamicObject)) {
            String entity = type.substring(4);
            java.util.List<DynamicObject> found = kd.bos.orm.impl.EntityStore.loadByIds(entity, java.util.List.of(value));
            if (!found.isEmpty()) {
                return found.get(0);
            }
            DynamicObject ref = new DynamicObject(kd.bos.entity.EntityMetadataCache.getDataEntityType(entity));
            ref.set("id", value);
            return ref;
        }
        return value;
    }

    /** A new entry row holds 0 in its whole-number fields. */
    private void withDefaults(String entryKey, DynamicObject row) {
        types.forEach((field, type) -> {
            if ("int".equals(type) && entryKey.equals(entryOfField.get(field))) {
                row.set(field, 0);
            }
        });
    }
}
