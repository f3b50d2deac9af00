// Stand-in for the Kingdee Cosmic platform: the edit of a basedata field, whose F7 lists the basedata to choose.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends Control {

    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    /** Host: the listeners an F7 reaches (FormView.f7 opens one). */
    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return listeners;
    }
}
