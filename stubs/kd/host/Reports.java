// Stand-in for the Kingdee Cosmic platform: the host's entry to report forms: the filter fields set as a user would,
// the search through the data plug-in that the form's ReportList names, the rows it shows, and toolbar clicks.
package kd.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.report.ReportList;

public final class Reports {

    private final FormView view;
    private final Element list;
    private final DynamicObjectType rowType;

    private Reports(FormView view, Element list) {
        this.view = view;
        this.list = list;
        rowType = new DynamicObjectType(list.getAttribute("key"));
        for (Element c : Meta.children(list, "column")) {
            String kind = c.getAttribute("kind");
            rowType.addField(new Field(c.getAttribute("name"), kind.isEmpty() ? "text" : kind, c.getAttribute("ref"), rowType, null));
        }
    }

    /** Opens the report form (with its form plug-ins) through Forms. */
    public static Reports open(String formId) {
        FormView view = Forms.open(formId);
        for (Element c : Meta.children(Meta.of(formId).getElement(), "control")) {
            if (ReportList.class.getName().equals(c.getAttribute("class"))) {
                return new Reports(view, c);
            }
        }
        throw new IllegalArgumentException("no report list on " + formId);
    }

    public FormView getView() {
        return view;
    }

    /** Sets a filter field as a user picks it: a basedata by id or object, a multi-select by a list of them. */
    public Reports set(String field, Object value) {
        view.getModel().setValue(field, value);
        return this;
    }

    /** The search: the data plug-in's query on the filter values; its rows are shown (none after an error) and returned. */
    public List<DynamicObject> search() {
        List<DynamicObject> rows = new ArrayList<>();
        try {
            AbstractReportListDataPlugin plugin = (AbstractReportListDataPlugin) Class.forName(list.getAttribute("plugin"))
                    .getDeclaredConstructor().newInstance();
            DataSet data = plugin.query(new ReportQueryParam(new FilterInfo(filterValues())), null);
            for (Row r : data) {
                DynamicObject row = new DynamicObject(rowType);
                for (Field f : rowType.getFields()) {
                    row.set(f.getName(), r.get(f.getName()));
                }
                rows.add(row);
            }
        } catch (KDBizException e) {
            view.showErrorNotification(e.getMessage());
            rows.clear();
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
        view.<ReportList>getControl(list.getAttribute("key")).setRows(rows);
        return rows;
    }

    /** A click on an item of the report's toolbar. */
    public Reports click(String itemKey) {
        view.clickItem("toolbarap", itemKey);
        return this;
    }

    /** The filter: a basedata gives its object, a multi-select the chosen objects (null if none), unset fields null. */
    private Map<String, Object> filterValues() {
        Map<String, Object> values = new HashMap<>();
        DynamicObject data = view.getModel().getDataEntity();
        for (Field f : data.getDataEntityType().getFields()) {
            Object v = data.get(f.getName());
            if ("mulbasedata".equals(f.getKind())) {
                DynamicObjectCollection chosen = new DynamicObjectCollection(Meta.of(f.getRef()).getType());
                for (DynamicObject row : data.getDynamicObjectCollection(f.getName())) {
                    chosen.add(row.getDynamicObject("fbasedataid"));
                }
                v = chosen.isEmpty() ? null : chosen;
            }
            values.put(f.getName(), v);
        }
        return values;
    }
}
