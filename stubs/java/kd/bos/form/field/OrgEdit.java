// Stand-in for the host platform: an organization field.
package kd.bos.form.field;

public class OrgEdit extends BasedataEdit {
}
