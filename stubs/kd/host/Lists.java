// Stand-in for the Kingdee Cosmic platform: the host's entry to open a list form (metadata with the entity it lists).
package kd.host;

import kd.bos.list.ListShowParameter;

public final class Lists {

    private Lists() {
    }

    /** Opens the list: registers its plug-ins, then loads the bills that pass their setFilter. */
    public static ListView open(String listId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(listId);
        ListView view = new ListView(Meta.of(listId), parameter);
        view.start(false);
        view.refresh();
        return view;
    }
}
