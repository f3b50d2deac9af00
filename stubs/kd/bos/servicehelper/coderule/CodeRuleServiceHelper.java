// Stand-in for the Kingdee Cosmic platform: code rules, read from the <coderule prefix field length> of the entity's metadata.
package kd.bos.servicehelper.coderule;

import java.util.List;

import org.w3c.dom.Element;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.host.Meta;

public class CodeRuleServiceHelper {

    /**
     * orgId is ignored; the first coderule element always applies.
     */
    public static CodeRuleInfo getCodeRule(String entityNumber, DynamicObject dataObject, String orgId) {
        List<Element> rules = Meta.children(Meta.of(entityNumber).getElement(), "coderule");
        if (rules.isEmpty()) {
            return null;
        }
        Element rule = rules.get(0);
        return new CodeRuleInfo(entityNumber, rule.getAttribute("prefix"), rule.getAttribute("field"),
                Integer.parseInt(rule.getAttribute("length")));
    }

    public static String getNumber(CodeRuleInfo codeRule, DynamicObject dataObject) {
        return codeRule == null ? null : codeRule.nextNumber(dataObject);
    }
}
