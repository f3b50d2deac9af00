// Stand-in for the Kingdee Cosmic platform: the host's entry to open forms by id, as a user would.
package kd.host;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;

public final class Forms {

    private Forms() {
    }

    /** Opens the form on a new bill. */
    public static FormView open(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return open(parameter);
    }

    /** Opens the form the parameter names (with its custom params) on a new bill. */
    public static FormView open(FormShowParameter parameter) {
        Meta meta = Meta.of(parameter.getFormId());
        FormView view = new FormView(meta, parameter, new DynamicObject(meta.getType()));
        view.start(true);
        return view;
    }
}
