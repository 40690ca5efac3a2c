// Stand-in for the host platform: the columns of a list being made.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

public class BeforeCreateListColumnsArgs extends EventObject {
    private final List<Object> columns = new ArrayList<>();

    public BeforeCreateListColumnsArgs(Object source) {
        super(source);
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> getListColumns() {
        return (List<T>) columns;
    }
}
