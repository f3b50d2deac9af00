// Stand-in for the Kingdee Cosmic platform: the application's metadata, read from kdmeta/<id>.xml on the class path.
package kd.host;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class Meta {

    private static final Map<String, Meta> CACHE = new HashMap<>();

    private final String id;
    private final Element element;
    private final DynamicObjectType type;

    private Meta(String id, Element element) {
        this.id = id;
        this.element = element;
        String entity = element.getAttribute("entity");
        this.type = entity.isEmpty() ? build(id, element, false) : of(entity).getType();
    }

    public static synchronized Meta of(String id) {
        Meta meta = CACHE.get(id);
        if (meta == null) {
            try (InputStream in = Meta.class.getResourceAsStream("/kdmeta/" + id + ".xml")) {
                if (in == null) {
                    throw new IllegalArgumentException("no metadata: " + id);
                }
                meta = new Meta(id, DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement());
            } catch (IllegalArgumentException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException("bad metadata: " + id, e);
            }
            CACHE.put(id, meta);
        }
        return meta;
    }

    public String getId() {
        return id;
    }

    public String getEntityName() {
        return type.getName();
    }

    public DynamicObjectType getType() {
        return type;
    }

    public Element getElement() {
        return element;
    }

    public List<String> getPlugins() {
        return plugins(element);
    }

    public List<String> getOperationPlugins(String opKey) {
        for (Element op : children(element, "operation")) {
            if (opKey.equals(op.getAttribute("key"))) {
                return plugins(op);
            }
        }
        String entity = element.getAttribute("entity");
        return entity.isEmpty() ? new ArrayList<>() : of(entity).getOperationPlugins(opKey);
    }

    private static List<String> plugins(Element parent) {
        List<String> names = new ArrayList<>();
        for (Element plugin : children(parent, "plugin")) {
            names.add(plugin.getAttribute("class"));
        }
        return names;
    }

    public static List<Element> children(Element parent, String tag) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && tag.equals(n.getNodeName())) {
                list.add((Element) n);
            }
        }
        return list;
    }

    private static DynamicObjectType build(String name, Element element, boolean entry) {
        DynamicObjectType type = new DynamicObjectType(name);
        type.addField(new Field("id", "long", null, type, null));
        if (entry) {
            type.addField(new Field("seq", "integer", null, type, null));
        }
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) {
                continue;
            }
            Element e = (Element) n;
            String field = e.getAttribute("name");
            if ("entry".equals(e.getNodeName())) {
                type.addField(new Field(field, "entry", null, type, build(field, e, true)));
            } else if ("field".equals(e.getNodeName())) {
                String kind = e.getAttribute("kind").isEmpty() ? "text" : e.getAttribute("kind");
                String ref = e.getAttribute("ref");
                DynamicObjectType itemType = null;
                if ("mulbasedata".equals(kind)) {
                    itemType = new DynamicObjectType(field);
                    itemType.addField(new Field("id", "long", null, itemType, null));
                    itemType.addField(new Field("fbasedataid", "basedata", ref, itemType, null));
                }
                type.addField(new Field(field, kind, ref, type, itemType));
            }
        }
        return type;
    }
}
