/* Stand-in of the host platform for running the project here: a filter of one field; "=" is the only comparison served. */
package kd.bos.orm.query;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;

    private final String cp;

    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /** Values are compared by their text, as a number saved and asked for as text still matches. */
    public boolean matches(DynamicObject obj) {
        return "=".equals(cp) && String.valueOf(value).equals(String.valueOf(obj.get(property)));
    }
}
