/* Stand-in of the host platform for running the project here: the data of an open form. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public interface IDataModel {

    Object getValue(String key);

    void setValue(String key, Object value);

    void setDataChanged(boolean dataChanged);

    DynamicObject getDataEntity();
}
