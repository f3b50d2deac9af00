// Stand-in for the Kingdee Cosmic platform: the base of mobile list plug-ins.
package kd.bos.list.plugin;

import kd.bos.form.control.Control;

public abstract class AbstractMobListPlugin extends AbstractListPlugin {

    public <T extends Control> T getControl(String key) {
        return getView().getControl(key);
    }
}
