// Stand-in for the host platform's kd.bos.entity.tree.TreeNode: one node of a tree view.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {

    private String id;
    private String parentid;
    private String text;
    private String color;
    private boolean checkable;
    private boolean isOpened;
    private boolean leaf;
    private List<TreeNode> children;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public void addChild(TreeNode node) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(node);
    }

    public void addChildren(List<TreeNode> nodes) {
        nodes.forEach(this::addChild);
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    /** Ids from this node down to the node with the given id (both included); null when not below. */
    public List<String> getChildPath(String childId) {
        if (childId.equals(id)) {
            List<String> path = new ArrayList<>();
            path.add(id);
            return path;
        }
        if (children != null) {
            for (TreeNode child : children) {
                List<String> path = child.getChildPath(childId);
                if (path != null) {
                    path.add(0, id);
                    return path;
                }
            }
        }
        return null;
    }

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
