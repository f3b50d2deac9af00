// Stand-in for the Kingdee Cosmic platform: an entity's code rule: a prefix, the value of a field, a serial number.
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;
import kd.host.Store;

public class CodeRuleInfo {

    private final String entity;
    private final String prefix;
    private final String field;
    private final int length;

    public CodeRuleInfo(String entity, String prefix, String field, int length) {
        this.entity = entity;
        this.prefix = prefix;
        this.field = field;
        this.length = length;
    }

    /** Host: prefix-value-serial, the serial one past the highest stored under the same prefix and value. */
    public String nextNumber(DynamicObject object) {
        String head = prefix + (field.isEmpty() ? "" : "-" + object.getString(field)) + "-";
        int serial = 0;
        for (DynamicObject bill : Store.all(entity)) {
            String billno = bill.getString("billno");
            if (billno != null && billno.startsWith(head)) {
                serial = Math.max(serial, Integer.parseInt(billno.substring(head.length())));
            }
        }
        return head + String.format("%0" + length + "d", serial + 1);
    }
}
