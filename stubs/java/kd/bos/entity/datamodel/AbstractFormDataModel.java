// Stand-in for the host platform: the base of form data models.
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {
    /** Appends one entry row per row of the setter, each field set in turn. */
    public void batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        for (Object[] values : setter.getRows()) {
            int row = createNewEntryRow(entryKey);
            for (int i = 0; i < setter.getFields().length && i < values.length; i++) {
                setValue(setter.getFields()[i], values[i], row);
            }
        }
    }
}
