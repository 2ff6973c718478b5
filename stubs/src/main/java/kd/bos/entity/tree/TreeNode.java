// Stand-in for the host platform's kd.bos.entity.tree.TreeNode: one node of a tree view.
package kd.bos.entity.tree;

public class TreeNode {

    private String id;
    private String parentid;
    private String text;
    private String color;
    private boolean checkable;
    private boolean isOpened;
    private boolean leaf;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    @Override
    public String toString() {
        return id + ":" + text;
    }
}
