// Stand-in for the host platform: a field holding several base data objects, with a picker (F7).
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
