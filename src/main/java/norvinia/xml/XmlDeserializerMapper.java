package norvinia.xml;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps class names written in XML by an older version of a program to the classes that read
 * them now.
 */
public class XmlDeserializerMapper {
    private static Map<String, String> classNames = new LinkedHashMap<String, String>();

    public static synchronized void addClassMapping(String oldClassName, Class<?> newClass) {
        classNames.put(oldClassName, newClass.getName());
    }

    /**
     * @return The XML with each mapped class name, written as an attribute value, replaced by
     *         the name of its new class.
     */
    public static synchronized String mapClassNames(String xml) {
        for (Map.Entry<String, String> entry : classNames.entrySet()) {
            xml = xml.replace("\"" + entry.getKey() + "\"", "\"" + entry.getValue() + "\"");
        }
        return xml;
    }
}
