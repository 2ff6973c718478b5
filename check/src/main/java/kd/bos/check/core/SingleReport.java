/*
 * Holds the outcome for one custom jar: its name, the failed entries handed in at construction, a
 * result value and a nested map from custom class to third-party jar to imported names. record
 * adds to that map one reference at a time, and pass or notPass sets the result once recording is
 * done.
 */
package kd.bos.check.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SingleReport implements Serializable {
    private String name;
    private Map<String, RefClassInfo> refClassInfos;
    private List<String> failedClass;
    /**
     * 1 after pass(), 0 after notPass(); it also starts at 0, so an unmarked report reads as not
     * passed.
     */
    private int result;
    /**
     * Starts false and changes only through its setter.
     */
    private boolean hasFailed;
    public void pass() {
        result = 1;
    }
    public void notPass() {
        result = 0;
    }
    public int result() {
        return this.result;
    }

    public SingleReport(String name, List<String> failedClass){
        this.name = name;
        this.hasFailed = false;
        this.refClassInfos = new HashMap<>();
        // The list is stored as given, so later changes the caller makes to it show in the report.
        this.failedClass = failedClass;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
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

    /**
     * Creates the inner entries on first use and appends otherwise, keeping duplicates:
     * record("A","x.jar","p.Foo") then record("A","x.jar","p.Bar") gives {A={x.jar=[p.Foo,
     * p.Bar]}}.
     */
    public void record(String className, String jarName, String importName) {
        if(refClassInfos.containsKey(className)) {
            if (refClassInfos.get(className).refJarInfos.containsKey(jarName)) {
                refClassInfos.get(className).refJarInfos.get(jarName).add(importName);
            } else {
                List<String> list = new ArrayList<>();
                list.add(importName);
                refClassInfos.get(className).refJarInfos.put(jarName, list);
            }
        }
        else {
            RefClassInfo classInfo = new RefClassInfo();
            List<String> list = new ArrayList<>();
            list.add(importName);
            classInfo.refJarInfos.put(jarName, list);
            refClassInfos.put(className, classInfo);
        }
    }


    public static class RefClassInfo{
        /**
         * Keyed by third-party jar name, which can itself be several names joined with "##"; each
         * list holds the names imported from that jar.
         */
        public Map<String, List<String>> refJarInfos = new HashMap<>();

        public RefClassInfo() {
        }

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



}
