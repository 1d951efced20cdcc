// Stand-in for the host platform's OperateOption (kd.bos.dataentity): options of an operation.
package kd.bos.dataentity;

import java.io.Serializable;

public class OperateOption implements Serializable {
    private static final long serialVersionUID = 1L;

    private OperateOption() {
    }

    public static OperateOption create() {
        return new OperateOption();
    }
}
