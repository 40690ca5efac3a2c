/*
 * Registers a click listener on the continueapply control; on click, it opens the gray-license
 * application URL obtained from LicensePoApiUtil.
 */
package kd.bos.license.formplugin;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.util.LicensePoApiUtil;

public class LicenseGrayApplyConfirmPlugin extends AbstractFormPlugin {
	public void initialize() {
		addClickListeners(new String[] { "continueapply" });
	}

	public void click(EventObject evt) {
		if ("continueapply".equals(((Control) evt.getSource()).getKey())) {
			String applyGrayLicUrl = LicensePoApiUtil.getApplyGrayLicUrl();
			getView().openUrl(applyGrayLicUrl);
		}
	}
}
