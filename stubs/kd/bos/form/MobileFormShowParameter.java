// Stand-in for the Kingdee Cosmic platform: the show parameter of a mobile form.
package kd.bos.form;

public class MobileFormShowParameter extends FormShowParameter {
}
