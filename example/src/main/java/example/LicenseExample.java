/*
 * Chooses a License implementation from the shape of the file text, calls readLicense, and then
 * prints the licence fields, its modules and, recursively, each child licence. An exception thrown
 * while choosing the reader, reading or printing is caught in main and printed as a refusal.
 */
package example;

import com.alibaba.fastjson.JSONObject;
import com.kd.tenant.license.License;
import com.kd.tenant.license.LicenseImpl;
import com.kd.tenant.license.LicenseKBCImpl;
import com.kd.tenant.license.LicenseKBCV2Impl;
import com.kd.tenant.license.LicenseV2Impl;
import com.kd.tenant.license.ModuleLicenseInfo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Reads the licence file named on the command line with the reader its format calls for and prints
 * the licence, or why it was refused.
 */
public class LicenseExample {

    public static void main(String[] args) throws Exception {
        // The file is read as UTF-8 outside the try, so a missing file ends the program with an
        // exception instead of a refusal message.
        String content = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        try {
            License license = open(content);
            license.readLicense();
            print(license);
        } catch (Exception e) {
            System.out.println("licence refused: " + e);
        }
    }

    /** REG is "[Name]" then Label=value lines; ICRM v2.0 is JSON with data; KBC is JSON with license. */
    private static License open(String content) throws Exception {
        // Leading whitespace is ignored when testing for the opening bracket.
        if (content.trim().startsWith("[")) {
            return new LicenseImpl(content);
        }
        JSONObject json = JSONObject.parseObject(content);
        if (json.containsKey("data")) {
            return new LicenseV2Impl(content);
        }
        // Among KBC files, a secretKey field, or a license value whose text does not start with
        // "{", selects the V2 reader; anything else gets the older reader. If neither key is
        // present, getString returns null, and the resulting NullPointerException is reported by
        // main as a refusal.
        if (json.containsKey("secretKey") || !json.getString("license").trim().startsWith("{")) {
            return new LicenseKBCV2Impl(content);
        }
        return new LicenseKBCImpl(content);
    }

    private static void print(License license) {
        System.out.println("source=" + license.getSource() + " id=" + license.getId()
                + " software=" + license.getSoftwareName() + " productVersion=" + license.getProductVersion());
        System.out.println("created=" + license.getCreateDate() + " expires=" + license.getExpireDate()
                + " trial=" + license.isTrial() + " registered=" + license.isRegistered()
                + " validateStatus=" + license.getValidateStatus());
        // The module details may be null, and the list is untyped, so each entry is cast to
        // ModuleLicenseInfo.
        if (license.getModuleDetails() != null) {
            for (Object o : license.getModuleDetails()) {
                ModuleLicenseInfo m = (ModuleLicenseInfo) o;
                System.out.println("  module " + m.getModuleName() + " x" + m.getLicenseNum()
                        + " " + m.getBeginDate() + " .. " + m.getEndDate());
            }
        }
        for (License child : license.getChildren()) {
            // A child that is this same licence object is skipped, so print does not recurse into
            // itself without end.
            if (child != license) {
                System.out.print("child: ");
                print(child);
            }
        }
    }
}
