// Stand-in for the host platform: the plug-in of an app's parameter form; it loads the app's parameters into the form and saves them.
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.param.AppParam;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.host.FormMeta;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.impl.EntityStore;
import kd.bos.param.service.IParameterHelperService;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * The form's app is FormMeta.app; its fields are the keys of FormMeta.types: "bool" a checkbox
 * (unset = false), "refs:ENTITY" several base data (stored as ids joined by commas), others text.
 * The form's save is the operation "donothing".
 */
public class AppParamPlugin extends AbstractFormPlugin {
    private FormMeta meta() {
        return ((FormView) getView()).getMeta();
    }

    private AppParam param() {
        AppParam param = new AppParam();
        param.setAppId(meta().app);
        param.setViewType("15");
        param.setOrgId(ServiceSvcFactory.getService(IParameterHelperService.class).getParamRootOrgId());
        param.setActBookId(0L);
        return param;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> values = SystemParamServiceHelper.loadAppParameterFromCache(param());
        meta().types.forEach((field, type) -> {
            Object value = values == null ? null : values.get(field);
            if ("bool".equals(type)) {
                getModel().setValue(field, value != null && Boolean.parseBoolean(value.toString()));
            } else if (type.startsWith("refs:")) {
                List<Object> ids = value == null || value.toString().isBlank() ? new ArrayList<>()
                        : new ArrayList<>(Arrays.asList(value.toString().split(",")));
                DynamicObjectCollection objs = new DynamicObjectCollection();
                objs.addAll(EntityStore.loadByIds(type.substring(5), ids));
                getModel().setValue(field, objs);
            } else {
                getModel().setValue(field, value);
            }
        });
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        if (!"donothing".equals(args.getOperateKey())) {
            return;
        }
        Map<String, Object> values = new LinkedHashMap<>();
        for (String field : meta().types.keySet()) {
            Object value = getModel().getValue(field);
            if (value instanceof DynamicObjectCollection) {
                value = ((DynamicObjectCollection) value).stream().map(o -> String.valueOf(o.getPkValue()))
                        .collect(Collectors.joining(","));
            } else if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            values.put(field, value);
        }
        SystemParamServiceHelper.saveAppParameter(param(), values);
        getView().showSuccessNotification("保存成功");
    }
}
