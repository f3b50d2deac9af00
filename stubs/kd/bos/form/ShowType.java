// Stand-in for the Kingdee Cosmic platform: where a form opens.
package kd.bos.form;

public enum ShowType {
    Modal, ReplaceHomePage
}
