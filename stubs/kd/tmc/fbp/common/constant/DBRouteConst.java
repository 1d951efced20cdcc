// Replacement for the treasury common library's DBRouteConst: the database route of the treasury tables.
package kd.tmc.fbp.common.constant;

import kd.bos.db.DBRoute;

public class DBRouteConst {
    public static final DBRoute TMC = new DBRoute("tmc");

    private DBRouteConst() {
    }
}
