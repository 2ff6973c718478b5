// Stand-in for the host platform's kd.bos.dataentity.entity.LocaleString: a text in the current language.
package kd.bos.dataentity.entity;

public class LocaleString {

    /**
     * This stub holds a single text, whereas the platform keeps one text per language.
     */
    private String localeValue;

    public LocaleString() {
    }

    public LocaleString(String value) {
        this.localeValue = value;
    }

    public String getLocaleValue() {
        return localeValue;
    }

    @Override
    public String toString() {
        return localeValue == null ? "" : localeValue;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LocaleString && java.util.Objects.equals(localeValue, ((LocaleString) o).localeValue);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(localeValue);
    }
}
