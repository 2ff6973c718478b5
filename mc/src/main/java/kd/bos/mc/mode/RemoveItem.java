/*
 * Immutable pair of a file name and the output path it is removed from, both set once in the
 * constructor.
 */
package kd.bos.mc.mode;

/**
 * 补丁中待从应用仓库删除的文件
 */
public class RemoveItem {

    private final String name;
    private final String outputPath;

    public RemoveItem(String name, String outputPath) {
        this.name = name;
        this.outputPath = outputPath;
    }

    public String getName() {
        return name;
    }

    public String getOutputPath() {
        return outputPath;
    }
}
