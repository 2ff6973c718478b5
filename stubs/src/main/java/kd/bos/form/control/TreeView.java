// Stand-in for the host platform's kd.bos.form.control.TreeView: the nodes shown, the checked and focused node.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;

public class TreeView extends Control {

    private final List<TreeNode> nodes = new ArrayList<>();
    private TreeNode checkedNode;
    private TreeNode focusNode;
    private boolean multi = true;

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        listeners.add(listener);
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public void updateNodes(List<TreeNode> updated) {
        for (TreeNode node : updated) {
            nodes.removeIf(n -> n.getId().equals(node.getId()));
            nodes.add(node);
        }
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    /**
     * Only records the node, read nowhere here; the platform's TreeView sends the check to the
     * client.
     */
    public void checkNode(TreeNode node) {
        checkedNode = node;
    }

    public void focusNode(TreeNode node) {
        focusNode = node;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }
}
