/*
 * Serializable value object carrying one validation result: a name, referenced-class details keyed
 * by string, the failed class names, an int result and a failure flag, all set and read through
 * plain accessors.
 */
package kd.bos.mc.validate.validator.vo;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class SingleReport implements Serializable {


    private String name;
    private Map<String,RefClassInfo> refClassInfos;
    private List<String> failedClass;
    private int result;
    /**
     * Kept apart from failedClass: no setter derives one from the other, so callers must set both
     * to keep them consistent.
     */
    private boolean hasFailed;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


    public void setRefClassInfos(Map<String, RefClassInfo> refClassInfos) {
        this.refClassInfos = refClassInfos;
    }

    public Map<String, RefClassInfo> getRefClassInfos() {
        return refClassInfos;
    }

    public void setFailedClass(List<String> failedClass) {
        this.failedClass = failedClass;
    }

    public List<String> getFailedClass() {
        return failedClass;
    }

    /**
     * Nested holder for a map from a string key to a list of strings; its toString is what
     * SingleReport.toString prints for each refClassInfos value.
     */
    public static class RefClassInfo{
        private Map<String, List<String>> refJarInfos;

        public Map<String, List<String>> getRefJarInfos() {
            return refJarInfos;
        }

        public void setRefJarInfos(Map<String, List<String>> refJarInfos) {
            this.refJarInfos = refJarInfos;
        }

        @Override
        public String toString() {
            return "RefClassInfo{" +
                    "refJarInfos=" + refJarInfos +
                    '}';
        }
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public boolean isHasFailed() {
        return hasFailed;
    }

    public void setHasFailed(boolean hasFailed) {
        this.hasFailed = hasFailed;
    }

    /**
     * Nested maps and lists print through their own toString, and a null field shows as null
     * rather than failing.
     */
    @Override
    public String toString() {
        return "SingleReport{" +
                "name='" + name + '\'' +
                ", refClassInfos=" + refClassInfos +
                ", failedClass=" + failedClass +
                ", result=" + result +
                ", hasFailed=" + hasFailed +
                '}';
    }
}
