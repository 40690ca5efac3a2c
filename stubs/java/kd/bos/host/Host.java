// Stand-in for the host platform: plays the platform's part for the console host (open forms on a stack, fire events, print effects).
package kd.bos.host;

import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.ext.form.control.CountDown;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import com.alibaba.fastjson.JSON;

public class Host {
    private final List<FormView> stack = new ArrayList<>();
    private final StringBuilder out = new StringBuilder();
    private final Consumer<String> echo;
    private static int pages;
    private FormView confirmView;
    private ConfirmCallBackListener confirmListener;

    /** A host on the given account (a fresh database for a new id), as user 1. */
    public Host(String accountId, Consumer<String> echo) {
        this.echo = echo;
        RequestContext rc = new RequestContext();
        rc.setAccountId(accountId);
        RequestContext.setGlobal(rc);
        kd.bos.threads.ThreadPools.forgetStarted();
    }

    /** Makes the accounts one tenant's: each account's table t_dc_account lists them all. */
    public void setAccounts(String... accounts) {
        RequestContext start = RequestContext.get();
        for (String account : accounts) {
            RequestContext rc = start.copy();
            rc.setAccountId(account);
            RequestContext.setGlobal(rc);
            for (String each : accounts) {
                DB.execute(DBRoute.base, "insert into t_dc_account (faccountid, ftenantid) values (?, ?)", new Object[]{each, rc.getTenantId()});
            }
        }
        RequestContext.setGlobal(start);
    }

    public void emit(String line) {
        out.append(line).append('\n');
        if (echo != null) {
            echo.accept(line);
        }
    }

    public int nextPageNumber() {
        return ++pages;
    }

    public FormView top() {
        if (stack.isEmpty()) {
            throw new IllegalStateException("no open form");
        }
        return stack.get(stack.size() - 1);
    }

    public IFormView findView(String pageId) {
        return stack.stream().filter(v -> v.getPageId().equals(pageId)).findFirst().orElse(null);
    }

    public IFormView mainView() {
        return stack.isEmpty() ? null : stack.get(0);
    }

    /** Opens a form: its plug-ins are created from the metadata and hear the opening events. */
    public FormView open(FormShowParameter parameter, FormView parent) {
        String formId = parameter.getFormId();
        FormMeta meta = FormMeta.load(formId);
        boolean placeholder = meta == null;
        if (placeholder) {
            meta = new FormMeta();
        }
        FormView view = "list".equals(meta.kind) ? new ListView(this, meta, parameter, parent)
                : new FormView(this, meta, parameter, parent);
        parameter.withCustPlugins(meta.plugins).forEach(view::addPlugin);
        if (!view.fireOpening()) {
            return null;
        }
        stack.add(view);
        String caption = parameter.getCaption() == null ? "" : " \"" + parameter.getCaption() + "\"";
        emit("[" + formId + "] opened" + caption + " (" + parameter.getOpenStyle().getShowType()
                + (placeholder ? ", placeholder" : "") + ")" + (parameter.getCustomParams().isEmpty() ? "" : " " + parameter.getCustomParams()));
        view.fireLoaded();
        return view;
    }

    /** A view has closed: it leaves the stack and its opener's callback hears the returned data. */
    public void closed(FormView view) {
        stack.remove(view);
        view.emit("closed");
        FormShowParameter p = view.getFormShowParameter();
        FormView parent = (FormView) view.getParentView();
        if (p.getCloseCallBack() == null || parent == null) {
            return;
        }
        Object target = p.getCloseCallBack().getPlugin();
        ClosedCallBackEvent e = new ClosedCallBackEvent(parent, p.getCloseCallBack().getActionId(), view.getReturnData());
        for (AbstractFormPlugin plugin : new ArrayList<>(parent.getPlugins())) {
            if (plugin.getClass() == target.getClass() || plugin.getClass().getName().equals(target)) {
                plugin.closedCallBack(e);
            }
        }
    }

    public void askConfirm(FormView view, ConfirmCallBackListener listener) {
        confirmView = view;
        confirmListener = listener;
    }

    /** Runs one command line, a request of its own, and returns what it caused. */
    public String exec(String line) {
        int start = out.length();
        emit("> " + line);
        try {
            new ArrayList<>(stack).forEach(FormView::newRequest);
            run(Args.split(line.trim()));
        } catch (RuntimeException e) {
            Throwable t = e;
            while (t.getCause() != null && t.getMessage() == null) {
                t = t.getCause();
            }
            emit("error: " + t.getMessage());
        }
        return out.substring(start);
    }

    public String output() {
        return out.toString();
    }

    private void run(List<String> a) {
        if (a.isEmpty() || a.get(0).startsWith("#")) {
            return;
        }
        String cmd = a.get(0);
        switch (cmd) {
            case "open": {
                FormShowParameter p = new FormShowParameter();
                p.setFormId(a.get(1));
                for (String kv : a.subList(2, a.size())) {
                    int eq = kv.indexOf('=');
                    p.setCustomParam(kv.substring(0, eq), Args.param(kv.substring(eq + 1)));
                }
                open(p, null);
                break;
            }
            case "click": {
                Control c = top().getControl(a.get(1));
                BeforeClickEvent before = new BeforeClickEvent(c);
                for (ClickListener l : new ArrayList<>(c.getClickListeners())) {
                    l.beforeClick(before);
                }
                if (before.isCancel()) {
                    top().emit("click " + a.get(1) + " cancelled");
                } else {
                    c.fireClick();
                }
                break;
            }
            case "item": {
                FormView v = top();
                // The operation key is always set to the item key here, while on the platform it
                // is the operation bound to the toolbar item, which can differ from the item's
                // key.
                BeforeItemClickEvent before = new BeforeItemClickEvent(v, a.get(1), a.get(1));
                for (AbstractFormPlugin p : new ArrayList<>(v.getPlugins())) {
                    p.beforeItemClick(before);
                }
                if (before.isCancel()) {
                    v.emit("item " + a.get(1) + " cancelled");
                    break;
                }
                for (AbstractFormPlugin p : new ArrayList<>(v.getPlugins())) {
                    p.itemClick(new ItemClickEvent(v, a.get(1), a.get(1)));
                }
                break;
            }
            case "op":
                operate(top(), a.get(1));
                break;
            case "set": {
                FormView v = top();
                Object old = v.getModel().getValue(a.get(1));
                Object value = Args.value(a.size() > 2 ? a.get(2) : null);
                v.getModel().setValue(a.get(1), value);
                propertyChanged(v, a.get(1), new ChangeData(0, old, value));
                break;
            }
            case "tab":
                ((Tab) top().getControl(a.get(1))).activeTab(a.get(2));
                break;
            case "tick":
                for (FormView v : new ArrayList<>(stack)) {
                    for (Control c : new ArrayList<>(v.getControls().values())) {
                        if (c instanceof CountDown) {
                            ((CountDown) c).tick();
                        }
                    }
                }
                timers();
                break;
            case "confirm": {
                if (confirmListener == null) {
                    throw new IllegalStateException("no confirm box is open");
                }
                FormView v = confirmView;
                ConfirmCallBackListener l = confirmListener;
                confirmView = null;
                confirmListener = null;
                MessageBoxClosedEvent e = new MessageBoxClosedEvent(v, l.getCallBackId(),
                        "yes".equalsIgnoreCase(a.get(1)) ? MessageBoxResult.Yes : MessageBoxResult.No);
                for (AbstractFormPlugin p : new ArrayList<>(v.getPlugins())) {
                    if (l.getPlugin() == null || l.getPlugin().getClass() == p.getClass()) {
                        p.confirmCallBack(e);
                    }
                }
                break;
            }
            case "return": {
                FormView v = top();
                Object data = a.size() > 1 ? JSON.parse(String.join(" ", a.subList(1, a.size()))) : null;
                if ((v.getPlugins().isEmpty() || v.getFormShowParameter() instanceof ListShowParameter && ((ListShowParameter) v.getFormShowParameter()).isLookUp()) && data instanceof List) {
                    ListSelectedRowCollection rows = new ListSelectedRowCollection();
                    ((List<?>) data).forEach(pk -> rows.add(new ListSelectedRow(pk instanceof Integer ? Long.valueOf((Integer) pk) : pk)));
                    data = rows;
                }
                v.returnDataToParent(data);
                v.close();
                break;
            }
            case "close":
                top().close();
                break;
            case "list": {
                if (!(top() instanceof ListView)) {
                    refreshOwnLists(top(), a.size() > 1 ? a.get(1) : null);
                    break;
                }
                ListView v = (ListView) top();
                v.getUserFilters().clear();
                if (a.size() > 1) {
                    String[] range = String.join(" ", a.subList(2, a.size())).split("\\.\\.");
                    v.getUserFilters().add(new QFilter(a.get(1), ">=", range[0].trim()).and(new QFilter(a.get(1), "<=", range[1].trim())));
                }
                v.refresh();
                break;
            }
            case "select":
                ((ListView) top()).select(java.util.Arrays.stream(a.get(1).split(",")).mapToInt(Integer::parseInt).toArray());
                break;
            case "sql":
                sql(String.join(" ", a.subList(1, a.size())));
                break;
            case "login": {
                RequestContext rc = RequestContext.get().copy();
                rc.setUserId(a.get(1));
                if (a.size() > 2) {
                    rc.setAccountId(a.get(2));
                }
                RequestContext.setGlobal(rc);
                emit("user " + rc.getUserId() + ", account " + rc.getAccountId());
                break;
            }
            case "show":
                show(top());
                break;
            case "f7":
                f7(top(), a.get(1));
                break;
            case "hyperlink":
                hyperlink(Integer.parseInt(a.get(1)), a.get(2));
                break;
            case "query":
            case "export":
                query(top(), a.subList(1, a.size()), "export".equals(cmd));
                break;
            case "download": {
                byte[] content = kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().get(a.get(1));
                if (content == null) {
                    throw new IllegalArgumentException("no file at " + a.get(1));
                }
                for (String text : new String(content, java.nio.charset.StandardCharsets.UTF_8).split("\n")) {
                    emit(text);
                }
                break;
            }
            case "row":
            case "dbl": {
                FormView v = top();
                int n = Integer.parseInt(a.get(2));
                Control c = v.getControl(a.get(1));
                if (c instanceof kd.bos.form.control.EntryGrid) {
                    ((kd.bos.form.control.EntryGrid) c).fireRowClick(n, "dbl".equals(cmd));
                } else {
                    ((ListView) v).rowClick(n, "dbl".equals(cmd));
                }
                break;
            }
            case "search":
            case "fastfilter": {
                FormView v = top();
                for (Control c : new ArrayList<>(v.getControls().values())) {
                    if (c instanceof kd.bos.filter.FilterContainer && ((kd.bos.filter.FilterContainer) c).hasSearchListeners()) {
                        ((kd.bos.filter.FilterContainer) c).search(String.join(" ", a.subList(1, a.size())));
                    }
                }
                if (v instanceof ListView) {
                    ((ListView) v).setQuickSearch(String.join(" ", a.subList(1, a.size())));
                    ((ListView) v).refresh();
                }
                break;
            }
            case "cell": {
                FormView v = top();
                int row = Integer.parseInt(a.get(2));
                Object old = v.getModel().getValue(a.get(1), row);
                Object value = Args.value(a.size() > 3 ? a.get(3) : null);
                v.getModel().setValue(a.get(1), value, row);
                propertyChanged(v, a.get(1), new ChangeData(row, old, value));
                break;
            }
            case "node":
                ((kd.bos.form.control.TreeView) top().getControl(a.get(1))).clickNode(a.get(2));
                break;

            case "listrow":
                ((kd.bos.list.ProviderBillList) top().getControl(a.get(1))).clickRow(Integer.parseInt(a.get(2)));
                break;
            case "toolbar": {
                Control c = top().getControl(a.get(1));
                for (kd.bos.form.control.events.ItemClickListener l : new ArrayList<>(c.getItemClickListeners())) {
                    l.itemClick(new ItemClickEvent(c, a.get(2), a.get(2)));
                }
                break;
            }
            case "selectall": {
                ListView v = (ListView) top();
                v.select(java.util.stream.IntStream.range(0, v.getRows().size()).toArray());
                v.emit("select all by " + (v.getDataProvider().selectAllByPK() ? "primary keys only" : "whole rows"));
                break;
            }
            case "import":
                Importer.run(this, a.get(1), a.get(2), a.size() > 3 && "override".equals(a.get(3)));
                break;
            default:
                throw new IllegalArgumentException("unknown command " + cmd);
        }
    }

    /** An operation: before, the platform's own work (none by default), after; nothing after a cancel. */
    public void operate(FormView v, String key) {
        FormOperate op = new FormOperate(key);
        ListSelectedRowCollection selected = v instanceof ListView ? ((ListView) v).getSelectedRows() : new ListSelectedRowCollection();
        op.setListSelectedData(selected);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op, selected);
        for (AbstractFormPlugin p : new ArrayList<>(v.getPlugins())) {
            p.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            v.emit("operation " + key + " cancelled" + (before.getCancelMessage() == null ? "" : ": " + before.getCancelMessage()));
            return;
        }
        platformOperation(v, key, selected);
        // Plug-ins always get a new, empty OperationResult here, whatever platformOperation did;
        // on the platform, afterDoOperation reports the result of the operation that ran.
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, new OperationResult());
        for (AbstractFormPlugin p : new ArrayList<>(v.getPlugins())) {
            p.afterDoOperation(after);
        }
    }

    /** The user changed a field (set) or an entry cell (cell): the plug-ins hear propertyChanged. */
    private void propertyChanged(FormView v, String key, ChangeData change) {
        PropertyChangedArgs e = new PropertyChangedArgs(key, change);
        for (AbstractFormPlugin p : new ArrayList<>(v.getPlugins())) {
            p.propertyChanged(e);
        }
    }

    private void sql(String statement) {
        String s = statement.trim().toLowerCase();
        if (s.startsWith("select") || s.startsWith("with")) {
            DB.query(DBRoute.base, statement, rs -> {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        row.put(md.getColumnLabel(i), rs.getObject(i));
                    }
                    emit(row.toString());
                }
                return null;
            });
        } else {
            emit("rows: " + DB.update(DBRoute.base, statement, null));
        }
    }

    private void show(FormView v) {
        v.emit("shows" + (v.getTitle() == null ? "" : " title \"" + v.getTitle() + "\""));
        v.getModel().getDataEntity().values().forEach((k, val) -> v.emit("  " + k + " = " + val));
        v.getVisibleStates().forEach((k, val) -> v.emit("  " + k + (val ? " visible" : " hidden")));
        v.getEnabledStates().forEach((k, val) -> v.emit("  " + k + (val ? " enabled" : " disabled")));
    }

    private final Map<FormView, ReportQueryParam> reportDefaults = new java.util.HashMap<>();

    /** Starts a base data field's picker: the listeners hear beforeF7Select; the answer ("return [ids]") sets the field. */
    private void f7(FormView v, String key) {
        BasedataEdit edit = v.getControl(key);
        String type = v.getMeta().types.getOrDefault(key, "");
        String entity = v.getMeta().refs.getOrDefault(key, type.startsWith("ref") ? type.substring(type.indexOf(':') + 1) : null);
        ListShowParameter p = new ListShowParameter();
        p.setFormId(v.getMeta().f7.getOrDefault(key, "bos_listf7"));
        p.setBillFormId(entity);
        p.setLookUp(true);
        p.setMultiSelect(edit.isF7MultipleSelect());
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, p, 0);
        edit.fireBeforeF7Select(e);
        if (e.isCancel()) {
            v.emit("f7 " + key + " cancelled");
            return;
        }
        ListShowParameter shown = e.getFormShowParameter();
        List<QFilter> filters = shown.getListFilterParameter().getQFilters();
        filters.addAll(e.getCustomQFilters());
        StringBuilder where = new StringBuilder();
        filters.forEach(f -> where.append(where.length() == 0 ? " where " : " and ").append(f));
        v.emit("f7 " + key + " lists " + entity + (edit.isF7MultipleSelect() ? " (multiple)" : "") + where);
        AbstractFormPlugin receiver = new AbstractFormPlugin() {
            @Override
            public void closedCallBack(ClosedCallBackEvent ce) {
                v.getPlugins().remove(this);
                if (!(ce.getReturnData() instanceof ListSelectedRowCollection)) {
                    return;
                }
                List<QFilter> picked = new ArrayList<>(filters);
                picked.add(new QFilter("id", "in", ((ListSelectedRowCollection) ce.getReturnData()).getPrimaryKeyValues()));
                DynamicObjectCollection objs = new DynamicObjectCollection();
                objs.addAll(java.util.Arrays.asList(BusinessDataServiceHelper.load(entity, "id", picked.toArray(new QFilter[0]))));
                v.getModel().setValue(key, edit instanceof MulBasedataEdit || edit.isF7MultipleSelect() ? objs : objs.isEmpty() ? null : objs.get(0));
            }
        };
        v.getPlugins().add(receiver);
        if (shown.getCloseCallBack() == null) {
            shown.setCloseCallBack(new kd.bos.form.CloseCallBack(receiver, "f7_" + key));
        }
        open(shown, v);
    }

    /** A click on a hyperlink cell of the topmost list: billListHyperLinkClick, then the default unless cancelled. */
    private void hyperlink(int row, String field) {
        ListView lv = null;
        for (FormView v : stack) {
            lv = v instanceof ListView ? (ListView) v : lv;
        }
        if (lv == null) {
            throw new IllegalStateException("no open list");
        }
        ListSelectedRow current = new ListSelectedRow(lv.getRows().get(row).getPkValue());
        current.setRowKey(row);
        HyperLinkClickArgs args = new HyperLinkClickArgs(new BillListHyperLinkClickEvent(lv, field, row, current));
        for (AbstractFormPlugin p : new ArrayList<>(lv.getPlugins())) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).billListHyperLinkClick(args);
            }
        }
        if (!args.isCancel()) {
            lv.emit("hyperlink " + field + " of row " + row + " opens the row");
        }
    }

    /**
     * Runs the report of the form: the filter holds the form's values (the defaults of
     * initDefaultQueryParam where none was set), optionally one grid header filter "FIELD OP VALUE";
     * beforeQuery, the data plug-in's query, then processRowData (or preProcessExportData for an export).
     */
    private void query(FormView v, List<String> headFilter, boolean export) {
        List<AbstractReportFormPlugin> plugins = new ArrayList<>();
        v.getPlugins().stream().filter(p -> p instanceof AbstractReportFormPlugin).forEach(p -> plugins.add((AbstractReportFormPlugin) p));
        ReportQueryParam defaults = reportDefaults.computeIfAbsent(v, k -> {
            ReportQueryParam d = new ReportQueryParam();
            plugins.forEach(p -> p.initDefaultQueryParam(d));
            return d;
        });
        defaults.getFilter().getFilterItems().forEach((key, value) -> {
            if (!v.getModel().getDataEntity().containsProperty(key)) {
                v.getModel().setValue(key, value);
            }
        });
        ReportQueryParam param = new ReportQueryParam();
        v.getModel().getDataEntity().values().forEach(param.getFilter()::addFilterItem);
        if (headFilter.size() > 2) {
            param.getFilter().getHeadFilters().add(new QFilter(headFilter.get(0), headFilter.get(1),
                    Args.value(String.join(" ", headFilter.subList(2, headFilter.size())))));
        }
        plugins.forEach(p -> p.beforeQuery(param));
        DataSet ds;
        try {
            ds = ((AbstractReportListDataPlugin) Class.forName(v.getMeta().dataPlugin).getDeclaredConstructor().newInstance())
                    .query(param, null);
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (Row r : ds) {
            DynamicObject o = rows.addNew();
            for (kd.bos.algo.Field f : ds.getRowMeta().getFields()) {
                o.set(f.getName(), r.get(f.getName()));
            }
        }
        List<AbstractReportColumn> columns = new ArrayList<>();
        java.util.Arrays.stream(ds.getRowMeta().getFields()).forEach(f -> columns.add(new AbstractReportColumn(f.getName())));
        plugins.forEach(p -> {
            if (export) {
                p.preProcessExportData(columns, rows, new NumberFormatProvider());
            } else {
                p.processRowData("reportlistap", rows, param);
            }
        });
        v.emit((export ? "export: " : "report: ") + rows.size() + " rows");
        for (int i = 0; i < rows.size(); i++) {
            v.emit("row " + i + ": " + rows.get(i));
        }
    }

    /** Host time in milliseconds: each tick is one second. */
    private long clock;
    private final List<ClientCallBack> clientCallBacks = new ArrayList<>();

    /** A client callback of a view, due at the host time. */
    private record ClientCallBack(FormView view, String name, long due) {
    }

    public void addClientCallBack(FormView view, String name, int milliseconds) {
        clientCallBacks.add(new ClientCallBack(view, name, clock + milliseconds));
    }

    /** The rest of a tick: background tasks started so far finish, started progress bars poll, due client callbacks run. */
    private void timers() {
        kd.bos.threads.ThreadPools.awaitIdle(60_000);
        clock += 1000;
        for (FormView v : new ArrayList<>(stack)) {
            for (Control c : new ArrayList<>(v.getControls().values())) {
                if (c instanceof kd.bos.form.control.ProgressBar && !v.isClosed()) {
                    ((kd.bos.form.control.ProgressBar) c).tick();
                }
            }
        }
        for (ClientCallBack cb : new ArrayList<>(clientCallBacks)) {
            FormView v = cb.view();
            if (v.isClosed()) {
                clientCallBacks.remove(cb);
            } else if (cb.due() <= clock) {
                clientCallBacks.remove(cb);
                kd.bos.form.events.ClientCallBackEvent e = new kd.bos.form.events.ClientCallBackEvent(v, cb.name());
                for (AbstractFormPlugin p : new ArrayList<>(v.getPlugins())) {
                    p.clientCallBack(e);
                }
            }
        }
    }

    static {
        // The platform's server runs in the language of its data: localized rows are read by the JVM locale.
        java.util.Locale.setDefault(java.util.Locale.SIMPLIFIED_CHINESE);
    }

    /** The list command on a form: its lists with the plug-in's own data providers (or the one named) load a page. */
    private void refreshOwnLists(FormView v, String key) {
        for (Control c : new ArrayList<>(v.getControls().values())) {
            if (c instanceof kd.bos.list.BillList && ((kd.bos.list.BillList) c).hasOwnProvider()
                    && (key == null || key.equals(c.getKey()))) {
                ((kd.bos.list.BillList) c).refresh();
            }
        }
    }

    /**
     * The platform's own work of an operation, between before and after: "refresh" reloads a list;
     * "enable" writes 'true' into the status of the list's selected rows; "save" saves a form's data
     * as its entity (stamping modifytime).
     */
    private void platformOperation(FormView v, String key, ListSelectedRowCollection selected) {
        if ("refresh".equals(key) && v instanceof ListView) {
            ((ListView) v).refresh();
            return;
        }
        EntityMeta meta = EntityMeta.load(v instanceof ListView ? ((ListView) v).getListEntity() : v.getEntityId());
        if (meta == null) {
            return;
        }
        if ("enable".equals(key) && meta.column("status") != null && !selected.isEmpty()) {
            Object[] ids = selected.getPrimaryKeyValues();
            String marks = String.join(",", java.util.Collections.nCopies(ids.length, "?"));
            int n = DB.update(DBRoute.base, "update " + meta.getTable() + " set " + meta.column("status") + " = 'true' where "
                    + meta.getPk() + " in (" + marks + ")", ids);
            v.emit("enabled " + n + " rows");
        } else if ("save".equals(key) && !(v instanceof ListView)) {
            kd.bos.dataentity.entity.DynamicObject data = v.getModel().getDataEntity();
            kd.bos.dataentity.entity.DynamicObject obj = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject(meta.getName());
            for (String field : meta.fieldKeys()) {
                if (data.containsProperty(field)) {
                    obj.set(field, data.get(field));
                }
            }
            if (meta.column("modifytime") != null) {
                obj.set("modifytime", new java.util.Date());
            }
            kd.bos.servicehelper.operation.SaveServiceHelper.save(new kd.bos.dataentity.entity.DynamicObject[] {obj});
            data.set("id", obj.getPkValue());
            v.emit("saved " + meta.getName() + " " + obj.getPkValue());
        }
    }
}
