// Stand-in for the Kingdee Cosmic platform: a label.
package kd.bos.form.control;

public class Label extends Control {

    private String text;

    public void setText(String text) {
        this.text = text;
    }

    /** Host: the text the user sees. */
    public String getText() {
        return text;
    }
}
