/*
 * Serializable holder for a difference entity result: two display flags plus a list of TabInfo
 * values, which the constructor starts as an empty list so callers can append without a null
 * check.
 */
package kd.ai.cvp.entity.tda.algoCompare;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DiffEntityVO implements Serializable {

    private static final long serialVersionUID = 244207915515227676L;

    private boolean isSupportEntity;

    private boolean showLevel2Detail;

    /** 实体的值 **/
    private List<TabInfo> sequenceObj;

    public DiffEntityVO() {
        this.sequenceObj = new ArrayList<>();
    }

    public boolean getIsSupportEntity() {
        return isSupportEntity;
    }
    public void setSupportEntity(boolean supportEntity) { isSupportEntity = supportEntity; }

    public boolean getShowLevel2Detail() {
        return showLevel2Detail;
    }
    public void setShowLevel2Detail(boolean showLevel2Detail) {
        this.showLevel2Detail = showLevel2Detail;
    }

    public List<TabInfo> getSequenceObj() {
        return sequenceObj;
    }

    /**
     * Replaces the list the constructor created; passing null makes getSequenceObj return null.
     */
    public void setSequenceObj(List<TabInfo> sequenceObj) {
        this.sequenceObj = sequenceObj;
    }
}
