/*
 * Read and write operations on ZooKeeper nodes addressed by a path key, all declared as able to
 * throw any checked exception. getChildren walks down to the leaf nodes and returns each leaf's
 * path paired with its data.
 */
package kd.bos.mc.utils.zookeeper;

import java.util.List;

import kd.bos.mc.mode.Pair;

/**
 * zookeeper节点操作
 */
public interface CuratorOperation {

    String getData(String key) throws Exception;

    void setData(String key, String value) throws Exception;

    void delete(String key) throws Exception;

    boolean checkExists(String key) throws Exception;

    String getDataOrDefault(String key) throws Exception;

    String getDataOrDefault(String key, String defaultValue) throws Exception;

    /**
     * 递归获取叶子节点及其数据
     */
    List<Pair<String, String>> getChildren(String key) throws Exception;
}
