/*
 * Hides the tips of the list's filtercontainerap filter container once data is bound; the null
 * check covers list layouts that have no such control.
 */
package kd.bos.license.formplugin;

import java.util.EventObject;

import kd.bos.filter.FilterContainer;
import kd.bos.form.control.Control;
import kd.bos.list.plugin.AbstractListPlugin;

public class LicenseLegalPersonF7Plugin extends AbstractListPlugin {
    @Override
    public void afterBindData(EventObject e) {
      super.afterBindData(e);
      Control filtercontainerap = this.getView().getControl("filtercontainerap");
      if (null!= filtercontainerap ){
          ((FilterContainer)filtercontainerap).hideTips();
      }
    }
}
