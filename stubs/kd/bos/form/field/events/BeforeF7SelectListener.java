// Stand-in for the Kingdee Cosmic platform: a listener called before an F7 lists its basedata.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent e);
}
