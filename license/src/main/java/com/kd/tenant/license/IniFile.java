/*
 * Parses an INI-style stream in the constructor into a map from section name to a map of key to
 * value, then answers lookups from it. Lines are decoded as ISO8859-1; blank and ';' lines are
 * skipped, bracketed lines open sections, others split at the first '='. Malformed input aborts
 * construction with InvalidFormatException.
 */
package com.kd.tenant.license;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class IniFile
{
    private InputStream inputStream;
    private Map<String, Map<String, String>> sections = new HashMap();
    /**
     * ISO8859-1 maps every byte to one character, so any byte sequence decodes without error.
     */
    private static final String CHARSET = "ISO8859-1";

    public IniFile(InputStream inputStream)
            throws IOException, InvalidFormatException
    {
        this.inputStream = inputStream;
        // Parsing happens eagerly; the try-with-resources in read closes the reader and with it
        // the supplied stream.
        read();
    }

    public String toString()
    {
        return this.sections.toString();
    }

    public Map<String, String> getSection(String sectionName)
    {
        // Returns null for an unknown section name; the map returned is the one held here.
        return this.sections.get(sectionName);
    }

    public Set getSections()
    {
        return this.sections.keySet();
    }

    private void read()
            throws IOException, InvalidFormatException
    {
        Map<String, String> currentSection = null;
        try (InputStreamReader ir = new InputStreamReader(this.inputStream, CHARSET);
              LineNumberReader lnr = new LineNumberReader(ir))
        {
            String input;
            while ((input = lnr.readLine()) != null) {
                String trimmedInput = input.trim();

                // skip blank lines and ';' comments
                if (!("".equals(trimmedInput)) && (!(trimmedInput.startsWith(";")))) {
                    if ((trimmedInput.startsWith("[")) && (trimmedInput.endsWith("]"))) {
                        String sectionName = trimmedInput.substring(1, trimmedInput.length() - 1);

                        // A repeated section name gets a fresh map that replaces the earlier one,
                        // so keys from the first occurrence are lost.
                        currentSection = new HashMap();
                        this.sections.put(sectionName, currentSection);
                    } else {
                        if (currentSection == null) {
                            // getLineNumber gives the 1-based number of the line just read.
                            throw new InvalidFormatException("Properties found before section at line " + lnr.getLineNumber());
                        }

                        int equalsAt = trimmedInput.indexOf('=');
                        if (equalsAt == -1) {
                            throw new InvalidFormatException("Invalid property format at line " + lnr.getLineNumber());
                        }
                        // Only the whole line was trimmed, so "a = b=c" yields key "a " and value
                        // " b=c"; a later duplicate key overwrites the earlier value.
                        String key = trimmedInput.substring(0, equalsAt);
                        String value = trimmedInput.substring(equalsAt + 1);

                        currentSection.put(key, value);
                    }
                }
            }
        }
    }
}
