// Stand-in for the host platform: the metadata of a form, read from forms/<formId>.json on the class path.
package kd.bos.host;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

public class FormMeta {
    /** form, list or report. */
    public String kind = "form";
    public String caption;
    /** The entity a list shows. */
    public String entity;
    public List<String> plugins = List.of();
    /** control key → control class. */
    public Map<String, String> controls = new HashMap<>();
    /** entry key → its field keys. */
    public Map<String, List<String>> entries = new HashMap<>();

    public static FormMeta load(String formId) {
        try (InputStream in = FormMeta.class.getClassLoader().getResourceAsStream("forms/" + formId + ".json")) {
            return in == null ? null : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), FormMeta.class);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public Map<String, String> entryOfField() {
        Map<String, String> m = new HashMap<>();
        entries.forEach((entry, fields) -> fields.forEach(f -> m.put(f, entry)));
        return m;
    }

    /** The data plug-in of a report (a report list data plug-in class). */
    public String dataPlugin;
    /** field key → entity its picker lists, for base data fields. */
    public Map<String, String> refs = new HashMap<>();

    /** field key → "int" (values kept as Integer) or "ref:ENTITY" (ids kept as that entity's object). */
    public Map<String, String> types = new HashMap<>();

    /** field key → the form id of its picker (default bos_listf7). */
    public Map<String, String> f7 = new HashMap<>();

    /** The fields a list's quick search looks in. */
    public List<String> search = List.of();

    /** The fields the fast filter of a list's filter container looks in. */
    public List<String> fastFilter = List.of();

    /** field key → the value a new form starts with (a check box starts false). */
    public Map<String, Object> defaults = new HashMap<>();


    /** The app a parameter form edits the parameters of. */
    public String app;


    /** list control key → its column field keys. */
    public Map<String, List<String>> columns = new HashMap<>();

    /** The class of a tree list's tree view, and the key of its tree control. */
    public String treeView;

    public String treeControl = "treeview";

    /** The import plug-ins of an entity (batch and row plug-ins), run by the import command. */
    public List<String> importPlugins = List.of();
}
