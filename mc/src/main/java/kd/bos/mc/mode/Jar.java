/*
 * Describes one archive of a patch. The nested Builder sets fields on a single private instance,
 * and the getters read a subset of them back.
 */
package kd.bos.mc.mode;

/**
 * 补丁中需发布到应用仓库的jar(zip)包
 */
public class Jar {

    private String name;
    private String prodNum;
    private String app;
    private String secret;
    private String srcPath;
    private String outPath;
    private String downUrlPath;
    private String wholeFilePath;

    /**
     * Private, so a Jar is obtained only through create().build().
     */
    private Jar() {
    }

    public static Builder create() {
        return new Builder();
    }

    public String getName() {
        return name;
    }

    public String getApp() {
        return app;
    }

    public String getSecret() {
        return secret;
    }

    public String getOutPath() {
        return outPath;
    }

    public String getDownUrlPath() {
        return downUrlPath;
    }

    public String getWholeFilePath() {
        return wholeFilePath;
    }

    public static class Builder {

        /**
         * build returns this same instance rather than a copy. Setters called after build still
         * change the returned Jar, and repeated build calls give the same object.
         */
        private final Jar jar = new Jar();

        public Builder name(String name) {
            jar.name = name;
            return this;
        }

        public Builder prodNum(String prodNum) {
            jar.prodNum = prodNum;
            return this;
        }

        public Builder app(String app) {
            jar.app = app;
            return this;
        }

        /**
         * Stored as given with no checking, like every other Builder setter; unset fields stay
         * null.
         */
        public Builder secret(String secret) {
            jar.secret = secret;
            return this;
        }

        public Builder srcPath(String srcPath) {
            jar.srcPath = srcPath;
            return this;
        }

        public Builder outPath(String outPath) {
            jar.outPath = outPath;
            return this;
        }

        public Builder downUrlPath(String downUrlPath) {
            jar.downUrlPath = downUrlPath;
            return this;
        }

        public Builder wholeFilePath(String wholeFilePath) {
            jar.wholeFilePath = wholeFilePath;
            return this;
        }

        public Jar build() {
            return jar;
        }
    }
}
