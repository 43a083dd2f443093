package kd.ai.cvp.entity.tda.algoCompare;

import java.io.Serializable;

/**
 * 实体比对的值
 */
public class TabInfo implements Serializable {
}
