// Stand-in for the host platform's kd.bos.form.cardentry.CardEntry.
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {

    public void clearEntryState() {
        selectRows();
    }

    public void selectCard(int row) {
        selectRows(row);
    }
}
