// Stand-in for the host platform's kd.bos.db.tx.TX.
package kd.bos.db.tx;

public class TX {

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
