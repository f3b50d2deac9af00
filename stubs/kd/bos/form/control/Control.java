// Stand-in for the Kingdee Cosmic platform: a control of a form, known by its key.
package kd.bos.form.control;

public class Control {

    private String key;

    public String getKey() {
        return key;
    }

    /** Host: the form sets the key from its metadata when it makes the control. */
    public void setKey(String key) {
        this.key = key;
    }
}
