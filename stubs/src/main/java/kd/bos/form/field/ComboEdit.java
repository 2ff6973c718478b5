// Stand-in for the host platform's kd.bos.form.field.ComboEdit.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {

    private List<ComboItem> comboItems = new ArrayList<>();

    /**
     * Only stores the list; the platform sends the items to the client.
     */
    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }
}
