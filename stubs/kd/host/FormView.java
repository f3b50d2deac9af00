// Stand-in for the Kingdee Cosmic platform: an open form (made by Forms.open) with its plug-ins, model and controls,
// and the host's entries to act on it as a user would and to read what it shows.
package kd.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.w3c.dom.Element;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.CellStyle;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.QRCode;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormView implements IFormView {

    private final Meta meta;
    private final FormShowParameter parameter;
    private final FormModel model;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, List<AbstractFormPlugin>> clickListeners = new HashMap<>();
    private final Map<String, List<ItemClickListener>> itemClickListeners = new HashMap<>();
    private final List<String> errors = new ArrayList<>();
    private final List<String> tips = new ArrayList<>();
    private final List<String> successes = new ArrayList<>();
    private final List<FormView> shownForms = new ArrayList<>();
    private String title;

    /** Makes the view of a form: its model holds data (none for a list), its controls come from the metadata. */
    protected FormView(Meta meta, FormShowParameter parameter, DynamicObject data) {
        this.meta = meta;
        this.parameter = parameter;
        this.model = data == null ? null : new FormModel(this, data);
        addDefaultControls(meta.getType());
        for (Element c : Meta.children(meta.getElement(), "control")) {
            try {
                addControl((Control) Class.forName(c.getAttribute("class")).getDeclaredConstructor().newInstance(),
                        c.getAttribute("key"));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("bad control " + c.getAttribute("key") + " of " + meta.getId(), e);
            }
        }
    }

    /** Makes the registered plug-ins and calls registerListener, afterCreateNewData (a new bill), afterBindData. */
    protected void start(boolean created) {
        for (String name : meta.getPlugins()) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("bad plug-in " + name + " of " + meta.getId(), e);
            }
        }
        EventObject e = new EventObject(this);
        fire(p -> p.registerListener(e));
        if (created) {
            fire(p -> p.afterCreateNewData(e));
        }
        fire(p -> p.afterBindData(e));
    }

    // ---- IFormView ----

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public void setFormTitle(LocaleString title) {
        this.title = title == null ? null : title.toString();
    }

    /** Opens the form at once (Forms.open); it is then in getShownForms() for the user to go on in. */
    @Override
    public void showForm(FormShowParameter next) {
        // The platform only asks the client to open the form. Here it is built and its plug-ins
        // run before showForm returns.
        shownForms.add(Forms.open(next));
    }

    @Override
    public void showErrorNotification(String message) {
        // This stub only records the message for getErrorNotifications. The platform shows it to
        // the user on the client.
        errors.add(message);
    }

    @Override
    public void showTipNotification(String message) {
        tips.add(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        successes.add(message);
    }

    // ---- the user's actions ----

    /** Entry operation newentry: adds a row at the end; returns its index. */
    public int newEntry(String entryKey) {
        DynamicObjectCollection rows = rows(entryKey);
        rows.addNew();
        afterEntryOperation("newentry", rows);
        return rows.size() - 1;
    }

    /** Entry operation copyentryrow: inserts a copy of the row below it; returns the copy's index. */
    public int copyEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = rows(entryKey);
        DynamicObject copy = rows.get(row).copy();
        copy.set("id", 0L);
        rows.add(row + 1, copy);
        afterEntryOperation("copyentryrow", rows);
        return row + 1;
    }

    /** Entry operation deleteentry: removes the row. */
    public void deleteEntry(String entryKey, int row) {
        DynamicObjectCollection rows = rows(entryKey);
        rows.remove(row);
        afterEntryOperation("deleteentry", rows);
    }

    /** A click on the button (or other control) with this key. */
    public void click(String key) {
        Control source = controls.containsKey(key) ? controls.get(key) : addControl(new Control(), key);
        EventObject e = new EventObject(source);
        for (AbstractFormPlugin p : clickListeners.getOrDefault(key, new ArrayList<>())) {
            guard(() -> p.click(e));
        }
    }

    /** A click on the item of a toolbar: reaches the toolbar's listeners and those listening to either key. */
    public void clickItem(String toolbarKey, String itemKey) {
        Control toolbar = controls.get(toolbarKey);
        Set<ItemClickListener> listeners = new LinkedHashSet<>();
        if (toolbar instanceof Toolbar) {
            listeners.addAll(((Toolbar) toolbar).getItemClickListeners());
        }
        listeners.addAll(itemClickListeners.getOrDefault(toolbarKey, new ArrayList<>()));
        listeners.addAll(itemClickListeners.getOrDefault(itemKey, new ArrayList<>()));
        ItemClickEvent e = new ItemClickEvent(toolbar == null ? this : toolbar, itemKey);
        for (ItemClickListener listener : listeners) {
            guard(() -> listener.itemClick(e));
        }
    }

    /** The F7 of a basedata field on the bill. */
    public List<DynamicObject> f7(String fieldKey) {
        return f7(fieldKey, 0);
    }

    /**
     * The F7 of a basedata field (on that entry row): raises BeforeF7SelectEvent on the field's BasedataEdit and
     * returns the basedata that pass the custom filters and the list filter the listeners set.
     */
    public List<DynamicObject> f7(String fieldKey, int row) {
        Field field = model.field(fieldKey);
        ListShowParameter list = new ListShowParameter();
        list.setFormId(field.getRef());
        Control edit = controls.get(fieldKey);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit == null ? this : edit, row, field, list);
        if (edit instanceof BasedataEdit) {
            for (BeforeF7SelectListener listener : ((BasedataEdit) edit).getBeforeF7SelectListeners()) {
                guard(() -> listener.beforeF7Select(e));
            }
        }
        List<QFilter> filters = new ArrayList<>(e.getCustomQFilters());
        if (list.getListFilterParameter().getFilter() != null) {
            filters.add(list.getListFilterParameter().getFilter());
        }
        return Arrays.asList(BusinessDataServiceHelper.load(field.getRef(), "id", filters.toArray(new QFilter[0])));
    }

    /** Runs an operation (save, submit, audit...) on the form's bill; its errors are shown and returned. */
    public List<String> execute(String opKey) {
        List<String> messages = Operations.execute(meta.getId(), opKey, model.getDataEntity());
        errors.addAll(messages);
        return messages;
    }

    // ---- what the user sees ----

    public String getFormId() {
        return meta.getId();
    }

    public String getFormTitle() {
        return title;
    }

    public List<String> getErrorNotifications() {
        return errors;
    }

    public List<String> getTipNotifications() {
        return tips;
    }

    public List<String> getSuccessNotifications() {
        return successes;
    }

    /** The forms opened from this one (showForm), in order. */
    public List<FormView> getShownForms() {
        return shownForms;
    }

    public String getLabelText(String key) {
        return this.<Label>getControl(key).getText();
    }

    public String getQRCodeUrl(String key) {
        return this.<QRCode>getControl(key).getUrl();
    }

    /** The back colour last set on a cell of the grid (null if none). */
    public String getCellBackColor(String gridKey, String fieldKey, int row) {
        String color = null;
        for (CellStyle style : this.<AbstractGrid>getControl(gridKey).getCellStyles()) {
            if (fieldKey.equals(style.getFieldKey()) && style.getRow() == row) {
                color = style.getBackColor();
            }
        }
        return color;
    }

    // ---- for the stand-in's plug-in bases ----

    public void addClickListener(AbstractFormPlugin plugin, String... keys) {
        for (String key : keys) {
            clickListeners.computeIfAbsent(key, k -> new ArrayList<>()).add(plugin);
        }
    }

    public void addItemClickListener(ItemClickListener listener, String... keys) {
        for (String key : keys) {
            itemClickListeners.computeIfAbsent(key, k -> new ArrayList<>()).add(listener);
        }
    }

    /** Calls each plug-in; a KDBizException it throws is shown as an error, as on the platform. */
    protected void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            guard(() -> event.accept(plugin));
        }
    }

    protected void guard(Runnable action) {
        try {
            action.run();
        } catch (KDBizException e) {
            showErrorNotification(e.getMessage());
        }
    }

    protected Meta getMeta() {
        return meta;
    }

    protected Collection<Control> getControls() {
        return controls.values();
    }

    private void afterEntryOperation(String opKey, DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
        AfterDoOperationEventArgs e = new AfterDoOperationEventArgs(this, opKey);
        fire(p -> p.afterDoOperation(e));
    }

    private DynamicObjectCollection rows(String entryKey) {
        return model.getDataEntity().getDynamicObjectCollection(entryKey);
    }

    private void addDefaultControls(DynamicObjectType type) {
        for (Field field : type.getFields()) {
            String kind = field.getKind();
            if ("basedata".equals(kind) || "mulbasedata".equals(kind)) {
                addControl(new BasedataEdit(), field.getName());
            } else if ("entry".equals(kind)) {
                addControl(new EntryGrid(), field.getName());
                addDefaultControls(field.getItemType());
            }
        }
    }

    private Control addControl(Control control, String key) {
        control.setKey(key);
        controls.put(key, control);
        return control;
    }
}
