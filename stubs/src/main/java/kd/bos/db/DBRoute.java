// Stand-in for the host platform's kd.bos.db.DBRoute: which database a statement goes to (one here).
package kd.bos.db;

public class DBRoute {

    public static final DBRoute base = new DBRoute("base");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }
}
