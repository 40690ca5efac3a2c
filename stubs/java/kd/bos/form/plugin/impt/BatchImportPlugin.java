// Stand-in for the host platform: a batch import plug-in; it hears each batch before the platform saves it.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.plugin.ImportLogger;

public class BatchImportPlugin {
    /** The fields that match a row to an existing one (none by default). */
    public String getDefaultKeyFields() {
        return null;
    }

    public List<String> getDefaultLockUIs() {
        return new ArrayList<>();
    }

    public String getDefaultImportType() {
        return "new";
    }

    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
    }

    /** The platform's call before it saves a batch. */
    public void fireBeforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        beforeSave(billdatas, logger);
    }
}
