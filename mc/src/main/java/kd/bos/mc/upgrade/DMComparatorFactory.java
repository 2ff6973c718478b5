/*
 * Builds DMComparator instances with a fixed two-entry product priority list, one for environment
 * upgrades and one for the management center's own upgrade.
 */
package kd.bos.mc.upgrade;

import java.util.Arrays;

/**
 * dm排序器：平台(cosmic_bos)先于业务(cosmic_biz)及其他产品；管理中心自升级平台先于管理中心(cosmic_mc)
 */
public class DMComparatorFactory {

    private DMComparatorFactory() {
    }

    public static DMComparator comparator(Long envId) {
        return new DMComparator(Arrays.asList("cosmic_bos", "cosmic_biz"));
    }

    public static DMComparator selfComparator() {
        return new DMComparator(Arrays.asList("cosmic_bos", "cosmic_mc"));
    }
}
