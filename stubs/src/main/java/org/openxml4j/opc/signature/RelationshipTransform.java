/*
 * Stand-in, not openxml4j: openxml4j 1.0-beta has no signature package. This is the
 * relationship transform of ECMA-376 part 2 (OPC), 13.2.4.24, on a dom4j Relationships
 * document.
 */
package org.openxml4j.opc.signature;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class RelationshipTransform {

    /**
     * Keeps the Relationship elements whose Id is in sourceIds or whose Type is in sourceTypes
     * (all of them when neither names any), gives TargetMode="Internal" where it is missing and
     * orders them by Id. The source document is left as it was.
     */
    public static Document DoRelationshipTransform(Document source, List<String> sourceIds, List<String> sourceTypes) {
        boolean keepAll = (sourceIds == null || sourceIds.isEmpty()) && (sourceTypes == null || sourceTypes.isEmpty());
        List<Element> kept = new ArrayList<Element>();
        for (Object child : source.getRootElement().elements()) {
            Element relationship = (Element) child;
            if (keepAll || (sourceIds != null && sourceIds.contains(relationship.attributeValue("Id")))
                    || (sourceTypes != null && sourceTypes.contains(relationship.attributeValue("Type")))) {
                Element copy = relationship.createCopy();
                if (copy.attribute("TargetMode") == null) {
                    copy.addAttribute("TargetMode", "Internal");
                }
                kept.add(copy);
            }
        }
        kept.sort(Comparator.comparing((Element e) -> e.attributeValue("Id")));

        Element root = source.getRootElement().createCopy();
        root.clearContent();
        for (Element relationship : kept) {
            root.add(relationship);
        }
        return DocumentHelper.createDocument(root);
    }
}
