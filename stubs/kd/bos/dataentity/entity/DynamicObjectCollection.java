// Stand-in for the host platform's DynamicObjectCollection (kd.bos.dataentity.entity): a list of DynamicObjects.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
}
