/*
 * Declares what a patch profile parser supplies: Jar and DM lists, a static-resource map, and DM
 * entries grouped in order.
 */
package kd.bos.mc.upgrade.self;

import java.util.List;
import java.util.Map;

import kd.bos.mc.mode.DM;
import kd.bos.mc.mode.Jar;

public abstract class BaseProfileParser {

    public abstract List<Jar> getJars();

    public abstract List<DM> getDMs();

    /**
     * 静态资源
     */
    abstract Map<String,Object> getStaticResource();

    /**
     * 返回排好序的dm
     */
    abstract List<List<DM>> getOrderedDMs();

}
