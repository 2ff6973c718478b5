package kd.bos.mc.xml.seppkg;

import javax.xml.bind.annotation.XmlType;

/**
 * 微服务补丁静态资源，与整包补丁的静态资源相同
 */
@XmlType(name = "sepStaticResource")
public class StaticResource extends kd.bos.mc.xml.pkg.StaticResource {
}
