// Stand-in for the host platform: the data model of an open form; it reports every value set.
package kd.bos.mvc.form;

import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;

public class FormModel extends AbstractFormDataModel implements IDataModel {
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
        data.set(key, value);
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
            rows.addNew();
        }
        rows.get(row).set(key, value);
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
        getEntryEntity(entryKey).addNew();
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

    public void beginInit() {
    }

    public void endInit() {
    }

    public void setDataChanged(boolean changed) {
    }
}
