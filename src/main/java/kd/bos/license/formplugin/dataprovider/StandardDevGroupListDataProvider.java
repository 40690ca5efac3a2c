/*
 * Adjusts the rows of a standard list after the base provider loads them. Each row's business
 * object name is looked up in the entity object cache by its number, and the two comment codes
 * "reduce_count" and "reduce_module" are replaced with localized explanations. When no other
 * ordering is set, rows are sorted by status descending, then by modify time ascending.
 */
package kd.bos.license.formplugin.dataprovider;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class StandardDevGroupListDataProvider  extends ListDataProvider {

    private static final String REDUCE_MODULE = "reduce_module";
    private static final String REDUCE_COUNT = "reduce_count";
    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        // An empty or null page is returned unchanged.
        DynamicObjectCollection collection = super.getData(start, limit);
        if(collection!=null && !collection.isEmpty()){
            // 业务对象编码 -> 业务对象名称
            Map<String, String> map = new HashMap<>(16);
            for(DynamicObject obj : collection){
                // Each distinct number is seeded with an empty name, so duplicate numbers trigger
                // one lookup.
                map.put(obj.getString("bizobject.number") , "");
            }
            if(CollectionUtils.isEmpty(map)){
                return collection;
            }
            // The cache is filtered by the collected numbers, and each returned entry is matched
            // to the map through its key converted to a string.
            Map<Object, DynamicObject> bizObjs = BusinessDataServiceHelper.loadFromCache("bos_entityobject", "name", new QFilter[]{new QFilter("number","in",map.keySet())});
            if(!CollectionUtils.isEmpty(bizObjs)){
                Iterator<Map.Entry<Object, DynamicObject>> it = bizObjs.entrySet().iterator();
                while(it.hasNext()){
                    Map.Entry<Object, DynamicObject> entry = it.next();
                    String objectId = String.valueOf(entry.getKey());
                    DynamicObject bizObj = entry.getValue();
                    if(null == bizObj){
                        continue;
                    }
                    String bizObjName = bizObj.getString("name");
                    // A blank cached name removes the key; otherwise the key maps to the loaded
                    // name.
                    if(StringUtils.isBlank(bizObjName)){
                        map.remove(objectId);
                    }else{
                        map.put(objectId,bizObjName);
                    }
                }

            }
            for(DynamicObject obj : collection){
                String objectNumber = obj.getString("bizobject.number");
                String objectName = map.get(objectNumber);
                // A row is renamed only when it has a number whose mapped name is non-blank, so
                // rows still holding the empty seed keep their existing name.
                if(!StringUtils.isBlank(objectNumber) && !StringUtils.isBlank(objectName)){
                    obj.set("bizobject.name",objectName);
                }
                String comment = obj.getString("comment");
                if(StringUtils.isBlank(comment)){
                    continue;
                }
                // Only these two exact codes are translated; any other comment is left as stored.
                if(REDUCE_COUNT.equals(comment)){
                    obj.set("comment", ResManager.loadKDString("由于减站导致站点数不足。", "StandardDevGroupListPlugin_5"
                            , "bos-license-formplugin", new Object[0]));
                }else if(REDUCE_MODULE.equals(comment)){
                	obj.set("comment", ResManager.loadKDString("未购买开发服务运行时-融合版许可分组。", "StandardDevGroupListPlugin_6",
                            "bos-license-formplugin", new Object[0]));
                }
            }
        }
        return collection;
    }

    @Override
    public String getOrderByExpr() {
        // The default ordering applies only when the base provider supplies a blank order
        // expression.
        if(StringUtils.isBlank(super.getOrderByExpr())){
            return "status desc ,modifytime asc";
        }
        return super.getOrderByExpr();
    }
}
