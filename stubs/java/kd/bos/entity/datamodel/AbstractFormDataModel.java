// Stand-in for the host platform: the base of form data models.
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {
    /** Adds one entry row per row of the setter, with its values set; the new row indexes. */
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        int[] created = new int[setter.getRows().size()];
        for (int i = 0; i < created.length; i++) {
            created[i] = createNewEntryRow(entryKey);
            Object[] values = setter.getRows().get(i);
            for (int f = 0; f < setter.getFields().length && f < values.length; f++) {
                setValue(setter.getFields()[f], values[f], created[i]);
            }
        }
        return created;
    }
}
