/* Stand-in of the host platform for running the project here: the rows of a multi-select or entry field. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
}
